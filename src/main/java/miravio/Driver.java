/*
 * Builds a signed policy certificate from a policy file, then reads it back and checks it. The
 * constructor loads conf/driver.properties under miravio.home, resolves keystore and truststore
 * paths with fallbacks, and loads the director's private key and certificate. run Base64-encodes
 * the policy, builds a PolicyCertificate signed with that key, writes its raw bytes to
 * miravio.txt, and parses those bytes back. It then verifies the copy against the guard truststore
 * and writes the decoded policy to policy.txt. run depends on fields that only the constructor
 * sets.
 */
package miravio;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Properties;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;
import sun.misc.CharacterDecoder;
import sun.misc.CharacterEncoder;

public class Driver {
    /**
     * Read during field initialisation, before the constructor body runs, so the null check below
     * sees the command-line value.
     */
    private String			driverHome = System.getProperty("miravio.home");
    private Properties		driverProperties;

    private String			sTKsPath;
    private String			sTKsType;
    private String			sKsPath;
    private String			sKsType;
    private PrivateKey		directorPrivateKey;
    private X509Certificate	directorCert;
    private String 			sSignAlg;
    private String			sDirectorDn;
    private String			sCertVersion;
    private int				nValidityInterval;

    private CertificateFactory  certFactory;

    public Driver()
	throws Exception
    {
	if (driverHome == null) {
	    System.err.println("Please define \"miravio.home\" property " +
			       "on the command line and try again");
	    System.exit(1);
	}

	loadProperties();
	// Must run before any getExpandedProperty call so that values written as ${miravio.home}/x
	// expand against the command-line setting.
	driverProperties.setProperty("miravio.home", driverHome);

	String sDefaultTksPath = System.getProperty("java.home") +
	    File.separator + "lib" +
	    File.separator + "security" +
	    File.separator + "cacerts";
	String sDefaultKsPath = System.getProperty("user.home") +
	    File.separator + ".keystore";

	//
	// Setup driver's keystore and truststore.
	//
	sTKsPath = getExpandedProperty("director.truststore");
	// Falls back to the JRE's cacerts file when the property is undefined or empty.
	if (sTKsPath == null) {
	    sTKsPath = sDefaultTksPath;
	}
	sTKsType = getProperty("director.truststore.type", "jks");

	sKsPath = getExpandedProperty("director.keystore");
	if (sKsPath == null) {
	    sKsPath = sDefaultKsPath;
	}
	sKsType = getProperty("director.keystore.type", "jks");

	sCertVersion =
	    getProperty("director.certificate.version", "1");
	// A non-numeric value throws NumberFormatException out of the constructor, and main then exits
	// with status 1.
	nValidityInterval =
	    Integer.parseInt(getProperty("director.certificate.validity.interval", "365"));

	// Must come after the keystore path and type are set, because it reads both.
	getDirectorPrivateKeyAndCert();

	// Created last; only getCertChainFromFile uses it.
	certFactory = CertificateFactory.getInstance("X.509");
    }

    private void loadProperties() {
	driverProperties = new Properties();
	File driverConf = new File(driverHome +
				   File.separator + "conf" +
				   File.separator + "driver.properties");
	try {
	    FileInputStream iFIs = new FileInputStream(driverConf);
	    driverProperties.load(iFIs);
	    iFIs.close();
	}
	catch (Exception e) {
	    e.printStackTrace();
	    System.err.println("Couldn't read driver properties");
	    System.exit(1);
	}
    }

    public String getProperty(String sPropertyName, String sDefaultValue) {
	return driverProperties.getProperty(sPropertyName, sDefaultValue);
    }

    public String getProperty(String sPropertyName) {
	return driverProperties.getProperty(sPropertyName);
    }

    /**
     * Expands each ${name} recursively from driver properties, e.g. "${miravio.home}/conf" with
     * miravio.home=/opt/p gives "/opt/p/conf". A referenced name that is undefined or empty expands
     * to null, which StringBuffer appends as the text "null".
     */
    public String getExpandedProperty(String sPropertyName)
	throws Exception {
	String  sPropertyValue = getProperty(sPropertyName);

	if ((sPropertyValue == null) || (sPropertyValue.length() == 0)) {
	    return null;
	}

	StringBuffer  buf = new StringBuffer();
	int  i = 0;

	while (i < sPropertyValue.length()) {
	    // For the value "a${x}b" with x=1: k=1 and l=4, so the name is "x". "a" and then "1" are
	    // appended, and i becomes 5. The next search fails, so "b" is appended, giving "a1b".
	    int k = sPropertyValue.indexOf("${", i);
	    if (k < 0) {
		buf.append(sPropertyValue.substring(i, sPropertyValue.length()));
		return buf.toString();
	    }
	    
	    int l = sPropertyValue.indexOf("}", k+2);
	    if (l < 0) {
		throw new Exception("Missing '}' in property \"" +
				    sPropertyName + "\".");
	    }
	    
	    String sToBeExpandedPropertyName =
		sPropertyValue.substring(k+2, l);
	    // A property that refers to itself, directly or through other properties, recurses until
	    // the stack overflows.
	    String sToBeExpandedPropertyValue =
		getExpandedProperty(sToBeExpandedPropertyName);
	    buf.append(sPropertyValue.substring(i, k));
	    buf.append(sToBeExpandedPropertyValue);
		
	    i = l + 1;
	}

	// Reached only when the value ends exactly at a closing "}".
	return buf.toString();
    }

    private void run()
	throws Exception {
	// The same fixed owner GUID is passed to every certificate built here.
	String  sOwnerGuid = "0123456789ABCDEF";
	byte[] baPolicyNotEncoded =
	    PolicyCertificate.readBytes(getExpandedProperty("policy.file"));
	String  sPolicy;
	CharacterEncoder encoder = new BASE64Encoder();
	sPolicy = encoder.encode(baPolicyNotEncoded);

	PolicyCertificate  miravio =
	    new PolicyCertificate(directorCert,
								 sOwnerGuid,
								 sTKsPath,
								 sTKsType,
								 sCertVersion,
								 nValidityInterval,
								 sPolicy,
								 directorPrivateKey);

	try {
	    miravio.displayFields();
	}
	catch (Exception e) {
	    e.printStackTrace();
	}

	// new String and getBytes both use the platform default charset.
	writeToFile(new String(miravio.rawBytes()), "miravio.txt");

	// Parses the exact bytes just written out, so the fields shown below should match the first
	// display.
	PolicyCertificate miravio2 = PolicyCertificate.generate(miravio.rawBytes());
	miravio2.displayFields();
	// Checks the copy against the guard truststore, not the director truststore; an undefined
	// property passes a null path.
	miravio2.verify(getExpandedProperty("guard.truststore"),
		      getProperty("guard.truststore.type", "jks"));

	String  sBase64Policy = miravio2.policy();
	CharacterDecoder dec = new BASE64Decoder();
	// Reverses the Base64 encoding applied to the policy before the certificate was built.
	byte[] baPolicy = dec.decodeBuffer(sBase64Policy);
	File file = new File("policy.txt");
	FileOutputStream out = new FileOutputStream(file);
	out.write(baPolicy);
	out.close();
    }

    private void writeToFile(String s, String sFilename)
	throws Exception {
	File file = new File(sFilename);
	FileOutputStream out = new FileOutputStream(file);
	out.write(s.getBytes());
	out.close();
    }

    private X509Certificate []getCertChainFromFile(String sPathname)
	throws Exception {
		
	// Holds at most ten certificates; a file with more raises ArrayIndexOutOfBoundsException.
	X509Certificate certs[] = new X509Certificate[10];
	FileInputStream  fis = new FileInputStream(sPathname);
	BufferedInputStream  bis = new BufferedInputStream(fis);

	int n = 0;
	// Keeps parsing consecutive certificates while the buffered stream still reports unread bytes.
	while (bis.available() > 0) {
	    Certificate cert = certFactory.generateCertificate(bis);
	    certs[n++] = (X509Certificate)cert;
	}

	// Trims the result to the n certificates actually read.
	X509Certificate  x509certs[] = new X509Certificate[n];
	for (int i = 0; i < n; i++) x509certs[i] = certs[i];

	return x509certs;
    }

    private KeyStore getDirectorKeystore()
	throws Exception {
	File KsFile = new File(sKsPath);
	// Checked first so the error names the missing path.
	if (!KsFile.exists()) {
	    throw new Exception("No keystore " + sKsPath + " found.");
	}

	FileInputStream  ksis = new FileInputStream(KsFile);
	KeyStore  ks = KeyStore.getInstance(sKsType);
	char  ksPassword[] = null;
	// With a null password, KeyStore.load skips the integrity check.
	ks.load(ksis, ksPassword);
	ksis.close();

	return ks;
    }

    private void getDirectorPrivateKeyAndCert()
	throws Exception {
	    //
	    // Load the director's private key and certificate.
	    //
	    String  sAlias = "director";
	    KeyStore  ks = getDirectorKeystore();

	    // An absent property gives an empty password.
	    char  password[] = getProperty("director.key.password", "").toCharArray();
	    
	    try {
		directorPrivateKey = (PrivateKey) ks.getKey(sAlias, password);
		// Both paths overwrite the password characters once getKey has used them.
		Arrays.fill(password, ' ');
		password = null;
	    }
	    catch (Exception e) {
		Arrays.fill(password, ' ');
		password = null;
		throw new Exception("Couldn't get directory's private key.");
	    }
	    // Returns null when the keystore has no certificate under the alias.
	    directorCert = (X509Certificate) ks.getCertificate(sAlias);
    }

    public static void main(String argv[]) {
	// Any exception from setup or run prints its stack trace and exits with status 1.
	try {
	    Driver  driver = new Driver();
	    driver.run();
	}
	catch (Exception e) {
	    e.printStackTrace();
	    System.exit(1);
	}
    }
}
