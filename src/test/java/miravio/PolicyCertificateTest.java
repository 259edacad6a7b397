/*
 * Builds PolicyCertificates signed with keys from JKS keystores, turns them into bytes or a file,
 * parses them back with generate, and verifies them against truststores. Keys are set up once per
 * class: the director's DSA key comes from conf/director.jks, and an RSA key and a DSA key whose
 * subject holds an ampersand are made by the keytool binary in a class-wide temporary folder. The
 * tests cover the round trip of the policy bytes, the choice of signature algorithm by key type,
 * and the reasons verify and policy refuse a certificate.
 */
package miravio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class PolicyCertificateTest {
    /**
     * A newline, a zero byte and 0xff make sure the Base64 round trip keeps bytes that are not
     * text; the 9 bytes encode to 12 characters.
     */
    private static final byte[] POLICY = { 'a', 'l', 'l', 'o', 'w', '\n', 0, (byte) 0xff, 1 };
    /**
     * This is relative, so it resolves against the working directory.
     */
    private static final String GUARD = "conf/guard.jks";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static PrivateKey dsaKey;
    private static X509Certificate dsaCert;
    private static PrivateKey rsaKey;
    private static X509Certificate rsaCert;
    /** Holds rsaCert alone: the same subject as the director's certificate, another serial. */
    private static String rsaTruststore;
    /** A DSA key whose certificate's subject holds an ampersand, and a truststore with that certificate. */
    private static PrivateKey ampKey;
    private static X509Certificate ampCert;
    private static String ampTruststore;

    @BeforeClass
    public static void keys() throws Exception {
        // The store password is null because load then skips the integrity check; each key still
        // needs its own password.
        KeyStore ks = load("conf/director.jks");
        dsaKey = (PrivateKey) ks.getKey("director", "CHANGE_ME".toCharArray());
        dsaCert = (X509Certificate) ks.getCertificate("director");

        // The subject is copied from the director's certificate, while keytool makes a new key
        // pair and certificate.
        ks = keytool("rsa.jks", "RSA", "2048", dsaCert.getSubjectX500Principal().getName());
        rsaKey = (PrivateKey) ks.getKey("director", "CHANGE_ME".toCharArray());
        rsaCert = (X509Certificate) ks.getCertificate("director");
        rsaTruststore = truststore("rsa-trust.jks", rsaCert);

        // A 1024-bit DSA key, whose subject carries the ampersand.
        ks = keytool("amp.jks", "DSA", "1024", "CN=director, O=Smith & Sons");
        ampKey = (PrivateKey) ks.getKey("director", "CHANGE_ME".toCharArray());
        ampCert = (X509Certificate) ks.getCertificate("director");
        ampTruststore = truststore("amp-trust.jks", ampCert);
    }

    /** A keystore made by keytool, as README makes the director's, with a key of the given kind and subject. */
    private static KeyStore keytool(String name, String keyalg, String keysize, String dname) throws Exception {
        String keystore = new File(tmp.getRoot(), name).getPath();
        // Output is discarded, so only the exit code shows whether keytool succeeded.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-storetype", "jks", "-keystore", keystore, "-storepass", "CHANGE_ME", "-alias", "director",
            "-keypass", "CHANGE_ME", "-keyalg", keyalg, "-keysize", keysize, "-validity", "2", "-dname", dname)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, p.waitFor());
        return load(keystore);
    }

    private static String truststore(String name, X509Certificate cert) throws Exception {
        KeyStore trust = KeyStore.getInstance("jks");
        // Loading with null creates an empty keystore, and entries can be added only after load.
        trust.load(null, null);
        trust.setCertificateEntry("other", cert);
        String path = new File(tmp.getRoot(), name).getPath();
        try (FileOutputStream out = new FileOutputStream(path)) {
            trust.store(out, "CHANGE_ME".toCharArray());
        }
        return path;
    }

    private static KeyStore load(String path) throws Exception {
        KeyStore ks = KeyStore.getInstance("jks");
        try (FileInputStream in = new FileInputStream(path)) {
            // This is read-only use, so the store password is not needed.
            ks.load(in, null);
        }
        return ks;
    }

    private static PolicyCertificate build(String version, int days, X509Certificate cert, PrivateKey key)
        throws Exception {
        // The policy travels as Base64 text rather than raw bytes.
        return new PolicyCertificate(cert, "0123456789ABCDEF", null, null, version, days,
                                     new BASE64Encoder().encode(POLICY), key);
    }

    @Test
    public void writtenCertificateReadsBackVerifiesAndCarriesThePolicy() throws Exception {
        PolicyCertificate built = build("1", 365, dsaCert, dsaKey);
        // The certificate must verify straight after being built, before any serialisation.
        built.verify(GUARD, "jks");
        String file = new File(tmp.getRoot(), "miravio.txt").getPath();
        built.writeToFile(file);

        // Both ways of reading must give a certificate that verifies and carries the same policy.
        for (PolicyCertificate pc : new PolicyCertificate[] {
                 PolicyCertificate.generate(file), PolicyCertificate.generate(built.rawBytes()) }) {
            pc.verify(GUARD, "jks");
            assertArrayEquals(POLICY, new BASE64Decoder().decodeBuffer(pc.policy()));
        }
    }

    @Test
    public void issuerWithAnAmpersandReadsBackWhole() throws Exception {
        // The parser hands the text of <issuer> over in pieces, "&" alone among them.
        PolicyCertificate.generate(build("1", 1, ampCert, ampKey).rawBytes()).verify(ampTruststore, "jks");
    }

    @Test
    public void keyAlgorithmChoosesTheDigest() throws Exception {
        // The key type picks the algorithm: a DSA key gives SHA1withDSA and an RSA key gives
        // MD5withRSA.
        assertEquals("SHA1withDSA",
                     PolicyCertificate.generate(build("1", 1, dsaCert, dsaKey).rawBytes()).signatureAlgorithm);

        PolicyCertificate rsa = PolicyCertificate.generate(build("1", 1, rsaCert, rsaKey).rawBytes());
        assertEquals("MD5withRSA", rsa.signatureAlgorithm);
        rsa.verify(rsaTruststore, "jks");

        // A DH key is neither DSA nor RSA, so the constructor must reject it.
        PrivateKey dhKey = KeyPairGenerator.getInstance("DH").generateKeyPair().getPrivate();
        try {
            build("1", 1, dsaCert, dhKey);
            fail("a DH key was taken");
        } catch (Exception e) {
            assertEquals("The private key is not a DSA or RSA key", e.getMessage());
        }
    }

    private static void assertRefused(byte[] raw, String truststore, String message) throws Exception {
        // Parsing has to succeed; the refusal is expected from verify alone, with the given text
        // somewhere in its message.
        PolicyCertificate pc = PolicyCertificate.generate(raw);
        try {
            pc.verify(truststore, "jks");
            fail("verified although: " + message);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void verifyRefusesWhatItMustNotTrust() throws Exception {
        byte[] raw = build("1", 1, dsaCert, dsaKey).rawBytes();
        // Changing one character of the signed text must break the signature.
        assertRefused(new String(raw).replace("myPolicy", "myPolicz").getBytes(), GUARD, "Signature check failed");
        // rsaTruststore holds a certificate with the director's subject but a different key and
        // serial, and it must not be accepted as the issuer.
        assertRefused(raw, rsaTruststore, "No issuer certificate");
        assertRefused(build("2", 1, dsaCert, dsaKey).rawBytes(), GUARD, "Incorrect version number");
        // A validity of -1 days makes the certificate expired as soon as it is built.
        assertRefused(build("1", -1, dsaCert, dsaKey).rawBytes(), GUARD, "expired");
    }

    @Test
    public void policyNeedsAttributesTag() throws Exception {
        try {
            // generate accepts this minimal document; only asking for the policy fails.
            PolicyCertificate.generate("<policyCertificate><version>1</version></policyCertificate>".getBytes())
                .policy();
            fail("a policy without <attributes> was found");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("No <attributes> tag"));
        }
    }
}
