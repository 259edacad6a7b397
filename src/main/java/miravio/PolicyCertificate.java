package miravio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;
import sun.misc.CharacterDecoder;
import sun.misc.CharacterEncoder;
import sun.security.x509.CertificateSerialNumber;

/**
 * This class contains methods to generate, verify or write PolicyCertificate contents.
 * Users can use it to generate a policy certificate by giving the parameters 
 * in the constructor method. Users may also use it to parse a miravio file by using 
 * the generate() method, verify the policy certificate by using the verify() method, 
 * and get the embedded text policy by using the policy() method.
 */
public class PolicyCertificate implements Serializable {
	
	
	public static final int NONE = 0;
    public static final int J2PERMS = 1;
    public static final int PDA = 2;
    public static final int KAOS = 3;

    private byte[] rawBytes;
    private byte[] bodyRawBytes;
    
    private String version;
    private String policyId = null;
    private boolean policyIdCritical = false;
    private int policyType = NONE;
    private String issuerDname = null;
    private CertificateSerialNumber issuerSerial = null;
    private String ownerGuid = null;
    private CertificateSerialNumber serial = null;
    private Date notBefore = null;
    private Date notAfter = null;
    String signatureAlgorithm = null;
    private byte[] miravioSignature = null;
    
    private String lastElementName = null;
    
    private boolean ownerFlag = false;
    private boolean issuerFlag = false;
    
 
  public PolicyCertificate() {}

  /**********************************************************
   * Methods
   **********************************************************/
   
  /**
   * The constructor method. This method can generate a policy certificate
   * from a text policy. This certificate will have the text
   * policy embedded in it, with its signature.
   * @param issuerIDCert the owner's (issuer's) ID certificate.
   * @param ownerGUID the owner's (issuer's) GUID.
   * @param signerDname the signer's DN
   * @param signerGUID the signer's GUID
   * @param _version the version of the policy certificate.
   * @param validateDays the number of days this certificate is valid,
   * counted from now.
   * @param policy the text policy which imbeds in this certificate.
   * @param signerPrikey the signer's private key for signing. This
   * private key is the complement to the public key in the ID certificate.
   * If the encryption algorithm of the key is "DSA", the digest algorithm
   * is "SHA1"; if it is "RSA", the digest algorithm is "MD5".
   */
  public PolicyCertificate(X509Certificate issuerIDCert, String ownerGUID,
			   String signerDname, String signerGUID,
			   String _version, int validateDays, String policy, 
			   PrivateKey signerPrikey)
    throws Exception {
	  
    Date date = null;
    
    String signatureAlgorithm = null;
    BigInteger serialNumber = null;
    Date notBefore = null;
    Date notAfter = null;
    SimpleDateFormat sdf = null;
    
    date = new Date();
	serialNumber = BigInteger.valueOf(date.getTime());

    // Not before and not after  
    notBefore = new Date();
    notAfter=new Date(notBefore.getTime() + validateDays*24*60*60*1000L);

    sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    
    BASE64Encoder encoder = new BASE64Encoder();
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
    PrintWriter pw=new PrintWriter(baos);
    
    /*
     * Prepare contents
     */
    pw.println("<version>");
    pw.println("\t" + _version);
    pw.println("</version>");
    pw.println();
    
    // Write the owner ID (GUID)
    pw.println("<ownerID>");
    pw.println("\t<entityGUID>");
    pw.println("\t\t" + ownerGUID);
    pw.println("\t</entityGUID>");
    pw.println("</ownerID>");
    pw.println();
    
    // Write out the issuer of the miravio: signer's ID-certificate
    pw.println("<issuerID>");
    pw.println("\t<baseCertificateID>");
    pw.println("\t\t<issuer>");
    pw.println("\t\t" + issuerIDCert.getSubjectDN().toString().
    									replace("&", "&amp;").replace("<", "&lt;"));
    pw.println("\t\t</issuer>");
    pw.println("\t\t<serial>");
    String serialStr = issuerIDCert.getSerialNumber().
    									toString(16).toUpperCase();
    if (serialStr.length()%2 != 0) 
      serialStr = "0"+serialStr;
    pw.println("\t\t" + serialStr);
    pw.println("\t\t</serial>");
    pw.println("\t</baseCertificateID>");
    pw.println("</issuerID>");
    pw.println();
    
    // Algorithm for signature
    String algrName = signerPrikey.getAlgorithm();
    String digestName = null;
    
    if (algrName.equalsIgnoreCase("DSA")) 
      digestName = "SHA1";
    else if (algrName.equalsIgnoreCase("RSA")) 
      digestName = "MD5";
    else 
      throw new Exception("The private key is not a DSA or RSA key");
    
    signatureAlgorithm = digestName + "with" + algrName;

    // Write signatureAlgorithm
    pw.println("<signatureAlgorithm>");
    pw.println("\t" + signatureAlgorithm);
    pw.println("</signatureAlgorithm>");
    pw.println();
    
    // Write serial number
    pw.println("<serialNumber>");
    pw.println("\t" + serialNumber.toString(16).toUpperCase());
    pw.println("</serialNumber>");
    pw.println();
    
    // Write the validity period
    pw.println("<validityPeriod>");
    pw.println("\t<notBefore>");
    pw.println("\t" + sdf.format(notBefore));
    pw.println("\t</notBefore>");
    pw.println("\t<notAfter>");
    pw.println("\t" + sdf.format(notAfter));
    pw.println("\t</notAfter>");
    pw.println("</validityPeriod>");
    pw.println();
    
    // Write the policy
    pw.println("<attributes syntax=\"KAoS\" encoding=\"base64\">");
    pw.close();
    
    // Ready to calculate the signature
    byte[] part1 = baos.toByteArray();
    baos.close();

    byte[] part2 = policy.getBytes();
    
    baos = new ByteArrayOutputStream(8192);
    
    pw=new PrintWriter(baos);
    pw.println();
    pw.println("</attributes>");
    pw.println();
    pw.println("<extensions>");
    pw.println("\t<policyID critical=\"true\">");
    pw.println("\tmyPolicy");
    pw.println("\t</policyID>");
    pw.println("</extensions>");
    pw.println();
    pw.close();
    
    byte[] part3 = baos.toByteArray();
    baos.close();
    
    byte[] signedPart = new byte[part1.length+part2.length+part3.length];
    int index = 0;
    System.arraycopy(part1, 0, signedPart, index, part1.length);
    index = index + part1.length;
    System.arraycopy(part2, 0, signedPart, index, part2.length);
    index = index + part2.length;
    System.arraycopy(part3, 0, signedPart, index, part3.length);

    /*
     * Calculate the signature
     */
	Signature sig = Signature.getInstance(signatureAlgorithm);
	sig.initSign(signerPrikey);
	sig.update(signedPart);
	
	byte[] signature = sig.sign();
	
	/*
	 * Prepare outputs
	 */
	baos = new ByteArrayOutputStream(8192);
	pw=new PrintWriter(baos);
	
	pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
	pw.println();
	
	// This is the signature
	String base64Sig = encoder.encode(signature);
	pw.println("<policyCertificate encoding=\"base64\" signature=\""+
			   base64Sig + "\">");
    pw.println();
    pw.close();
    
    byte[] part0 = baos.toByteArray();
    
	baos = new ByteArrayOutputStream(8192);
	pw=new PrintWriter(baos);
	
	pw.println("</policyCertificate>");
	pw.close();
	    
    byte[] part4 = baos.toByteArray();
    
    rawBytes = new byte[part0.length +
               signedPart.length + part4.length];
	System.arraycopy(part0, 0, rawBytes, 0, part0.length);
	System.arraycopy(signedPart, 0, rawBytes, part0.length,
				     signedPart.length);
	System.arraycopy(part4, 0, rawBytes, part0.length+signedPart.length,
				     part4.length);

	// Hold what was written, as generate() would read it, for verify() and displayFields()
	version = _version;
	ownerGuid = ownerGUID;
	issuerDname = issuerIDCert.getSubjectDN().toString();
	issuerSerial = new CertificateSerialNumber(issuerIDCert.getSerialNumber());
	serial = new CertificateSerialNumber(serialNumber);
	this.notBefore = notBefore;
	this.notAfter = notAfter;
	this.signatureAlgorithm = signatureAlgorithm;
	miravioSignature = signature;
	bodyRawBytes = signedPart;
	policyId = "myPolicy";
	policyIdCritical = true;
	policyType = KAOS;
	 
  }
   
  /**
   * Generate a PolicyCertificate object from a policy certificate file.
   * @param miravioFileName the pathname of the policy certificate file
   * @return PolicyCertificate a new PolicyCertificate object
   * @exception Exception occurs when the file doesn't exist,
   * or is in a wrong format or corrupted.
   */ 
  public static PolicyCertificate generate(String miravioFileName) 
    												throws Exception {
    PolicyCertificate pc = new PolicyCertificate();
    
    FileInputStream in=new FileInputStream(miravioFileName);
    
    // Parse the stream to get tags and values
    PolicyCertificateParser pcp=new PolicyCertificateParser(pc);
    SAXParserFactory spf = SAXParserFactory.newInstance();
    // Do not resolve external entities
    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    SAXParser parser = spf.newSAXParser();
    InputSource is = new InputSource(in);
    parser.parse(is, pcp);
    
    pc.rawBytes = readBytes(miravioFileName);
    pc.bodyRawBytes = extractBodyRawBytes(pc.rawBytes);
    
    return pc;
  }
   
  /**
   * Generate a PolicyCertificate object from a policy certificate in bytes.
   * @param miravioBytes the byte array of the policy certificate.
   * @return PolicyCertificate a new PolicyCertificate object
   * @exception Exception occurs when the byte array is in a wrong format
   */ 
  public static PolicyCertificate generate(byte[] miravioBytes) 
    												throws Exception {
    PolicyCertificate pc = new PolicyCertificate();
    
    ByteArrayInputStream bais = new ByteArrayInputStream(miravioBytes);
    
    // Parse the stream to get tags and values
    PolicyCertificateParser pcp=new PolicyCertificateParser(pc);
    SAXParserFactory spf = SAXParserFactory.newInstance();
    // Do not resolve external entities
    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    SAXParser parser = spf.newSAXParser();
    InputSource is = new InputSource(bais);
    parser.parse(is, pcp);
    
    pc.rawBytes = miravioBytes;
    
    pc.bodyRawBytes = extractBodyRawBytes(pc.rawBytes);
    
    return pc;
  }
  
  /**
   * Verify the policy certificate by checking the signature, the issuer,
   * and the validity. This method does not process any extensions in 
   * this policy certificate. That is to say there is only basic checking.
   * @param keystoreFileName the pathname of the keystore which holds
   * the issuer's certificate.
   * @param keystoreType the type of the keystore.
   * @exception Exception occurs when the signature is wrong, the
   * issuer certificate is not found in the keystore,
   * or the keystore is in a wrong format.
   */
  public void verify(String keystoreFileName, String keystoreType)
    throws Exception {
		
    Certificate issuerCert = null;
    Date now = null;
    PublicKey pubKey = null;
    KeyStore keyStore = null;
    Signature sig = null;
    
	// Get the certificate of the issuer from the keystore
	keyStore = getKeystore(keystoreFileName, keystoreType);
	issuerCert = getIssuerCert(keyStore, issuerDname, issuerSerial);
	
	// This version only uses 1 (0x00000001)
	if (!version.equals("1")) 
	  throw new Exception("Incorrect version number");
	
	// Validate the certificate
	now = new Date();
	if (now.before(notBefore))
	  throw new Exception("Policy certificate not yet valid");
	if (now.after(notAfter))
	  throw new Exception("Policy certificate expired");
	
	// Verify the signature over the certificate body
	pubKey = issuerCert.getPublicKey();
	sig = Signature.getInstance(signatureAlgorithm);
	sig.initVerify(pubKey);
	sig.update(bodyRawBytes);
	
	if (miravioSignature==null) 
      throw new Exception("Policy certificate contains no signature");
    
	if (!sig.verify(miravioSignature))
	  throw new Exception("Signature check failed");
  }
  
  /**
   * Get the text policy from a policy certificate which has been generated.
   * Anything enclosed in the &lt;attributes&gt; and &lt;/attributes&gt; tags
   * is the text policy.
   * @return String the text policy.
   * @exception Exception occurs when there is no attribute tags in the 
   * raw bytes of this policy certificate,
   * or there is no closing attribute tags.
   */
  public String policy() throws Exception {
    
	if (rawBytes==null || rawBytes.length==0)
	  throw new Exception("Null or empty policy certificate bytes");
      
    String content = new String(rawBytes);
    int index1 = content.indexOf("<attributes");
    if (index1<0)
      throw new Exception("No <attributes> tag found in the policy "+
    		    		  "certificate");
    
    index1 = content.indexOf(">", index1);
    if (index1<0) 
      throw new Exception("Closing \'>\' for the <attribute tag is missing");
    
    index1 = index1 + 1 + System.getProperty("line.separator").length();
    
    int index2 = content.lastIndexOf("</attributes>");
    if (index2<0)
      throw new Exception("Closing </attribute> tag is missing");
    
    return content.substring(index1, index2);
  }
  
  /**
   * Get the raw bytes of this policy certificate.
   */
  public byte[] rawBytes() { return rawBytes; }
  
  /**
   * Write the raw bytes of this policy certificate into a file. If the file
   * exists it will be overwritten.
   * @param outFileName the pathname of the file.
   * @exception Exception
   */
  public void writeToFile(String outFileName) throws Exception { 
    File outFile = new File(outFileName);
    FileOutputStream fos = new FileOutputStream(outFile);
    try {
      fos.write(rawBytes);
    } finally {
      fos.close();
    }
  }
   
  /**
   * Find the issuer's certificate in a keystore.
   * @param keyStore the keystore contains the issuer's certificate.
   * @param subjectDname the issuer's subject DN.
   * @param serial the serial number of the certificate.
   * @return X509Certificate the issuer's certificate which has
   * the subject DN and the serial number. If no such certificate was
   * found, throw an exception
   * @exception Exception occurs when no such certificate can be found.
   */
  private X509Certificate getIssuerCert(KeyStore keyStore,
            String subjectDname, CertificateSerialNumber serial)
            throws Exception {
    Enumeration aliases = keyStore.aliases();
	String alias=null;
	X509Certificate cert = null;
    while (aliases.hasMoreElements()) {
	    alias = (String)aliases.nextElement();
	    // Skip the entry of private key
	    if (keyStore.isKeyEntry(alias)) continue;
	    
	    cert = (X509Certificate)keyStore.getCertificate(alias);
	    
        if (subjectDname.equalsIgnoreCase(
        					cert.getSubjectDN().getName()) &&
        	  getSerialNumber(issuerSerial).equals(cert.getSerialNumber().
        					toString()) )
          return cert;
    }
    
    throw new Exception("No issuer certificate");
  }
  
  /**
   * Verify the certificate chain. After this method is run users
   * should know that they can trust the owner (which does not
   * necessarily equal to signer) of this 
   * certificate chain. Basically he should trust the last public key, 
   * which is in the last certificate in the chain, if this method does 
   * not throw exceptions. The last public key belongs to the trusted
   * entity (The relationship is such: 
   * signer trusts verifier, verifier trusts trusted, and
   * trusted trusts owner)
   * @exception Exception occurs when 1) the subject of the issuer does not
   * match the subject of the next, or a signature in the chain is wrong;
   * 2) Some certificate in the chain is expired or not yet valid;
   * 3) The trusted keystore can't be loaded;
   * 4) No certificate in the chain is signed by a trusted certificate.
   */
  private void verifyChain(X509Certificate[] certChain,
            String keystoreFileName, String keystoreType) throws Exception {
			
    // Verify the integrity of certificate chain
    X509Certificate[] certDecChain = certChain;
    PublicKey pubKey = null;

	// Firstly validate certificates
	for(int i=0;i<certDecChain.length;i++) {
	  try {
	    certDecChain[i].checkValidity();
	  } catch (Exception e) {
	    throw new Exception("Invalid ID certificate "+(i-1));
	  }
	}
	
	// Secondly verify the signatures
	for (int i=1; i<certDecChain.length; i++) {
	  if (!certDecChain[i].getSubjectDN().equals(
							certDecChain[i-1].getIssuerDN()) ) 
	    throw new Exception("Issuer of ID certificate "+(i-1)+
	      			    	" does not match subject of next");
	  pubKey = certDecChain[i].getPublicKey();
	  try {
	    certDecChain[i-1].verify(pubKey);
      } catch (Exception e) {
	    throw new Exception("Signature check failed for certificate "+
	    					(i-1));
      }
    }

    // Load the trusted keystore
    Hashtable trustedCertsTB = new Hashtable(11);
    try {
      KeyStore keyStore = getKeystore(keystoreFileName, keystoreType);
      
      // Lookup all trusted certificates in the keystore
      if (keyStore != null && keyStore.size()>0) {		        
	    keystore2Hashtable(keyStore, trustedCertsTB);
      }
    } catch (Exception e) {
      throw new Exception("Couldn't load the trusted keystore");
    }
    
    X509Certificate trustedCert = null;
    Vector trustedCertsV = null;
    // one trusted certificate found
    boolean trustedCertFound = false;
    
    // Check the integrity of certificate chain and its relation with
    // a trusted certificate.
    for (int i=certDecChain.length-1; i>=0; i--) {
    	
	  // Trusted certificates whose subject is the issuer of this certificate
	  trustedCertsV = (Vector)trustedCertsTB.
      									get(certDecChain[i].getIssuerDN().toString());
	  // Check whether one of issuers of r is a trusted certificate
	  if (trustedCertsV!=null) {
	    Enumeration vEnum = trustedCertsV.elements();
	    while(vEnum.hasMoreElements()) {
	      trustedCert = (X509Certificate)vEnum.nextElement();
	      try {
	        trustedCert.checkValidity();
	      } catch (Exception e) {
	        continue;
	      }
	      // The owner (subject) of the trusted cert
		  pubKey = trustedCert.getPublicKey();
		  try {
	        certDecChain[i].verify(pubKey);
	        trustedCertFound = true;
	        break;
	      } catch (Exception e) {
	      }
	    }
	    if (trustedCertFound) 
	      break;
      }
    }

    if (!trustedCertFound)
      throw new Exception("No trusted certificate found");
  }
   
  /**
   * Find all certificates in a supplied keystore, and put them into a
   * supplied hashtable. With the subject's DName as the key, found certificates
   * are put into a vector which is the value. There could be  
   * multiple certificates has the same subject DName.
   * @param keyStore The keystore to be extracted
   * @param establishedTrustedCerts The Hashtable where to keep the certificates
   * @exception Exception
   */
  private void keystore2Hashtable(KeyStore keyStore,
      Hashtable establishedTrustedCerts) throws Exception {
    Enumeration keyEnum = keyStore.aliases();
    String alias = null;
    X509Certificate trustedCert = null;
	String subjectStr = null;
	Vector trustedCertsV = null;
	   	
    while(keyEnum.hasMoreElements()) {
	  alias = (String)keyEnum.nextElement();
	  trustedCert = (X509Certificate)keyStore.getCertificate(alias);
	  if (trustedCert!=null) {
		subjectStr = trustedCert.getSubjectDN().toString();
		// Get the vector for the subject
		trustedCertsV = (Vector)establishedTrustedCerts.get(subjectStr);
		if (trustedCertsV==null) {
		  trustedCertsV = new Vector();
		  trustedCertsV.addElement(trustedCert);
		} else {
		  if (!trustedCertsV.contains(trustedCert)) 
		  	trustedCertsV.addElement(trustedCert);
		}
		establishedTrustedCerts.put(subjectStr, trustedCertsV);
      }
    }
  }
   
  private KeyStore getKeystore(String keystoreFileName,
            String  keyStoreType) throws Exception {
    KeyStore keyStore = null;
    File fKeyStore = new File(keystoreFileName);
    if (!fKeyStore.exists()) return null;
    
	FileInputStream fis = new FileInputStream(fKeyStore);
	keyStore = KeyStore.getInstance(keyStoreType);
	keyStore.load(fis, null);
	fis.close();
	
	return keyStore;
  }
  
  /**
   * Record the name of a starting tag and process its attributes.
   * This method associates the attribute values with the given tag.
   * @param elementName the tag name.
   * @param attributes the attributes of the tag.
   */
  public void setElementNameAndAttrs(String elementName,
                    Attributes attributes) throws Exception { 
    int len = 0;
    String name = null;
    String value = null;
    StringBuffer sb = null;
    String sigStr = null;
    
    lastElementName = elementName;
    if (elementName.equals("ownerID"))	{
   	  ownerFlag = true;
   	  issuerFlag = false;
   	} else if (elementName.equals("issuerID"))	{
   	  issuerFlag = true;
   	  ownerFlag = false;
   	} else if (elementName.equals("attributes"))	{
   	  ownerFlag = false;
   	  issuerFlag = false;
   	}
    
    // Get all triplets of attributes, if any
    len = attributes.getLength();
    for (int i=0; i<len; i++) {
      name = attributes.getLocalName(i);
      if ("".equals(name)) 
        name = attributes.getQName(i);
      value = attributes.getValue(i);
      
      if (elementName.equals("policyCertificate") && 
          name.equals("signature")) {
    	// Remove \n, \r, etc
	    StringTokenizer st = new StringTokenizer(value, " \n\r\t");
	    sb = new StringBuffer();
	    while(st.hasMoreTokens()) 
		  sb.append(st.nextToken());
	    sigStr = sb.toString();

    	// Decode the signature from base64 encoding
        CharacterDecoder decoder = new BASE64Decoder();

        miravioSignature = decoder.decodeBuffer(sigStr);
        
      } else if (elementName.equals("policyID")) {
        if (name.equals("critical")) {
          if (value.equals("true"))
            policyIdCritical = true;
          else 
            policyIdCritical = false;
        }
      } else if (elementName.equals("attributes")) {
        if (name.equals("syntax")) {
          if (value.equals("KAoS"))
            policyType = KAOS;
          else
            policyType = NONE;
        }
      } 
    }
  }
  
  /**
   * Called when the &lt;extensions&gt; element ends. Nothing is done here.
   */
  public void setLastElements() throws Exception {
  }
  
  /**
   * Fill in values which are enclosed in tags. 
   * This method associates the given value with the last tag name.
   * For example, when processing &lt;version&gt;1&lt;/version&gt;,
   * the last tag name is 'version', and '1' is stored as the version.
   * @param text the value of the tag.
   */
  public void setElementValue(String text) throws Exception {  
    if (lastElementName.equals("version")) {
      version = text;
    } else if (lastElementName.equals("issuer") && issuerFlag) {
      issuerDname = text;
    } else if (lastElementName.equals("entityGUID") && ownerFlag) {
      ownerGuid = text;
    } else if (lastElementName.equals("serial") && issuerFlag) {
      issuerSerial = new CertificateSerialNumber(new BigInteger(text, 16));
    } else if (lastElementName.equals("signatureAlgorithm")) {
      signatureAlgorithm = text;
    } else if (lastElementName.equals("serialNumber")) {
      serial = new CertificateSerialNumber(new BigInteger(text, 16)); 
    } else if (lastElementName.equals("notBefore")) {
      DateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
      notBefore = sdf.parse(text);
    } else if (lastElementName.equals("notAfter")) {
      DateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
      notAfter = sdf.parse(text);
    } else if (lastElementName.equals("policyID")) {
      policyId = text;
    }
  }
  
  private static byte[] extractBodyRawBytes(byte[] allRawBytes)
  							throws Exception {
    String allStr = new String(allRawBytes);
    int start = allStr.indexOf("<version>");
    int end = allStr.lastIndexOf("</policyCertificate>");
    String bodyStr = allStr.substring(start, end);
    return bodyStr.getBytes();
  }
  
  /**
   * Read a file into bytes.
   * @param fileName the pathname of the file.
   * @return byte[] the bytes of the file.
   * @exception IOException
   */
  public static byte[] readBytes(String fileName) throws IOException {
	byte[] b=null;
	FileInputStream fis=new FileInputStream(fileName);
	int len=fis.available();
	if (len>0) {
	  b=new byte[len];
      fis.read(b);
	}
	fis.close();
	return b;
  }
  
  private static String getSerialNumber(CertificateSerialNumber certificateSerialNumber) 
  				throws Exception {
    if (certificateSerialNumber == null) return null;
	else return certificateSerialNumber.get("number").
	               getNumber().toString();
  }
  
  public void displayFields() {
	
    System.out.println("version=" + version);
    System.out.println("policyId=" + policyId);
    System.out.println("policyIdCritical=" + policyIdCritical);
    System.out.println("policyType=" + policyType);
    System.out.println("issuerDname=" + issuerDname);
    System.out.println("issuerSerial=" + issuerSerial.toString());
    
	System.out.println("ownerGuid=" + ownerGuid);
    System.out.println("serial=" + serial.toString());
    System.out.println("notBefore=" + notBefore.toString());
    System.out.println("notAfter=" + notAfter.toString());
    System.out.println("signatureAlgorithm=" + signatureAlgorithm);
   
    CharacterEncoder encoder = new BASE64Encoder();
    String str = encoder.encode(miravioSignature);
    System.out.println("miravioSignature=" + str);
    
  }
}
