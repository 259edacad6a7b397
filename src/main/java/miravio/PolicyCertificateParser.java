/*
 * Acts as the SAX handler that fills a PolicyCertificate while it is parsed. Each start tag passes
 * its name and attributes to setElementNameAndAttrs and begins collecting text, characters buffers
 * that text, and each leaf element's end tag passes the trimmed text to setElementValue. The end
 * of extensions triggers setLastElements. Checked exceptions from the certificate are rethrown
 * unchecked.
 */
package miravio;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PolicyCertificateParser extends DefaultHandler {
  private boolean outputFlag = false;
  private ByteArrayOutputStream out = null;
  private PrintWriter pw = null;
  private boolean newElement = false;
  /**
   * Holds the text seen since the latest start tag, so only the innermost element's text survives.
   */
  private StringBuffer text = new StringBuffer();
  private PolicyCertificate miravio = null;
  private static boolean debugFlag = false;
    
  public PolicyCertificateParser(PolicyCertificate _miravio) {
    miravio = _miravio;
  }
  
  public void startElement(String namespaceURI, String sName,
                           String qName, Attributes attrs)
								  throws SAXException {
    String eName = sName; // element name
    
    if ("".equals(eName)) eName = qName; // namespaceAware = false
	
    if (debugFlag)
      System.out.println("Start element "+eName);
    
    newElement = true;
    text.setLength(0);
    
    try {
	  miravio.setElementNameAndAttrs(eName, attrs);
    } catch (Exception e) {
	  // A RuntimeException is used because startElement may only declare SAXException; it ends the
	  // parse.
	  throw new RuntimeException("Error in setElementNameAndAttrs, "+e.getMessage());
    }  
  }
  
  public void endElement(String namespaceURI, String sName,
                         String qName) throws SAXException {
    String eName = sName; // element name
    
    if ("".equals(eName)) eName = qName; // namespaceAware = false
	
    if (debugFlag)
      System.out.println("End element "+eName);
    
    // Only the first end tag after a start tag is a leaf. For
    // <ownerID><entityGUID>g</entityGUID></ownerID>, setElementValue("g") runs once and the
    // ownerID end adds nothing.
    if (newElement) {
      String s = text.toString().trim();
      // The text of an element without child elements is its value, in however many chunks it came
      if (s.length()!=0) {
    	try {
          miravio.setElementValue(s);
        } catch (Exception e) {
          throw new RuntimeException("Error in setElementValue, "+
          		  					 e.getMessage());
        }
      }
      newElement = false;
    }
    
    if (eName.equals("extensions")) {
      try {
        miravio.setLastElements();
      } catch (Exception e) {
        throw new RuntimeException("Error in setElementValue, "+e.getMessage());
      } 
	}
  }
  
  public void characters(char buf[], int offset, int len)
    throws SAXException {
    String s = null;
    
    if (debugFlag) {
      s = new String(buf, offset, len);
      System.out.println("Characters <"+s+">");
    }
    
    // Text after a child's end tag is dropped because newElement is then false.
    if (newElement) {
      text.append(buf, offset, len);
    }
  }
}
