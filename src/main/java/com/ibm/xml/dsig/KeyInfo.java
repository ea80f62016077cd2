package com.ibm.xml.dsig;

import com.ibm.dom.util.DOMUtil;
import com.ibm.dom.util.IndentConfig;
import com.ibm.xml.dsig.util.Base64;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;


/**
 * The KeyInfo class is a wrapper class of the KeyInfo element in XML Digital Signature.
 * This class manages the parsing and generation of the KeyInfo element. This also provides the APIs to get parameters included in the KeyInfo element.
 * 
 * @see com.ibm.xml.dsig.SignedInfo
 * @see com.ibm.xml.dsig.Reference
 * @see com.ibm.xml.dsig.XSignature
 */
public class KeyInfo implements KeyInfoGenerator
{

	public static Element searchForKeyInfo(Element signature)
	{
		Element keyInfo = null;
		// Returns the first dsig KeyInfo among the direct children, or null when there is none.
		// Deeper descendants are not searched.
		for (Node ch = DOMUtil.getFirstChild2(signature); ch != null; ch = DOMUtil.getNextSibling2(ch))
		{
			if (ch.getNodeType() == 1)
			{
				Element el = (Element)ch;
				if (XSignature.isDsigElement(el, "KeyInfo"))
				{
					keyInfo = el;
					break;
				}
			}
		}
		return keyInfo;
	}
	
	/**
	 * The URL of DSAKeyValue element.
	 */
	public static final String	DSAKEYVALUE	= "http://www.w3.org/2000/09/xmldsig#DSAKeyValue";

	/**
	 * The URL of RSAKeyValue element.
	 */

	public static final String	RSAKEYVALUE	= "http://www.w3.org/2000/09/xmldsig#RSAKeyValue";

	/**
	 * The URL of X509Data element.
	 */

	public static final String	X509DATA	= "http://www.w3.org/2000/09/xmldsig#X509Data";

	/**
	 * The URL of PGPData element.
	 */

	public static final String	PGPDATA	= "http://www.w3.org/2000/09/xmldsig#PGPData";

	/**
	 * The URL of SPKIData element.
	 */

	public static final String	SPKIDATA	= "http://www.w3.org/2000/09/xmldsig#SPKIData";

	/**
	 * The URL of MgmtData element.
	 */

	public static final String	MGMTDATA	= "http://www.w3.org/2000/09/xmldsig#MgmtData";

	/**
	 * The URL of rawX509Certificate element.
	 */

	public static final String	RAWX509CERT	= "http://www.w3.org/2000/09/xmldsig#rawX509Certificate";

	Element						keyInfo		= null;

	String[]					keyNames	= null;

	Key							keyValue	= null;

	X509Data[]					x5data		= null;

	PGPData[]					pgpData		= null;

	SPKIData[]					spkiData	= null;

	String[]					mgmtData	= null;

	Element[]					unknowns	= null;

	Element[]					rmethods	= null;

	/**
	 * This constructor creates a KeyInfo object from a KeyInfo DOM element.<br>
	 * This constructor is for verification.
	 * 
	 * @param keyInfo
	 *            A DOM Element that represents the KeyInfo element.
	 * @exception XSignatureException
	 *                Parsing the parameters inside KeyInfo element caused an error.
	 */
	public KeyInfo(Element keyInfo) throws XSignatureException
	{

		this.keyInfo = keyInfo;

		try
		{
			traverse();
		}
		catch (Exception ex)
		{
			// Any parse failure, whether a certificate, a CRL, the structure or a key spec,
			// reaches the caller as a single XSignatureException.
			throw new XSignatureException(ex);
		}
	}

	/**
	 * The default constructor.<br>
	 * This constructor is for generation.
	 */
	public KeyInfo()
	{
	}

	/**
	 * This method gets the internal DOM Element of this KeyInfo object.
	 * 
	 * @return The internal KeyInfo DOM Element.
	 */
	public Element getKeyInfo()
	{
		return keyInfo;

	}

	/**
	 * This method creates the KeyInfo element from the values of this object.
	 * 
	 * @param factory
	 *            The Document Node which is the factory of the new Element.
	 * @return The Element that has been created.
	 */
	public Element getKeyInfoElement(Document factory)
	{
		return getKeyInfoElement(factory, DOMUtil.DEFAULT_INDENT);
	}

	/**
	 * Same as {@link #getKeyInfoElement(Document)}, with an IndentConfig argument for indentation.
	 * 
	 * @param iconf
	 *            The configuration of indentation.
	 * @see com.ibm.dom.util.IndentConfig
	 */
	public Element getKeyInfoElement(Document factory, IndentConfig iconf)
	{
		Element ki = factory.createElementNS("http://www.w3.org/2000/09/xmldsig#", "KeyInfo");

		// Children are written in this fixed order: KeyName, KeyValue, X509Data, PGPData,
		// SPKIData, MgmtData, unknowns. RetrievalMethod elements are read by traverse but never
		// written back.
		if (keyNames != null && keyNames.length > 0)
		{
			
			for (int i = 0; i < keyNames.length; i++)
			{
				DOMUtil.addIndent(ki, iconf, 2);			
				ki.appendChild(DOMUtil.createTextElementNS(factory, "http://www.w3.org/2000/09/xmldsig#", "KeyName",
						keyNames[i]));
					
			}
		}

		if (keyValue != null)
		{
			DOMUtil.addIndent(ki, iconf, 2);			
			ki.appendChild(ProcessKey.createKeyValue(factory, iconf, keyValue));
		}

		if (x5data != null && x5data.length > 0)
		{
			for (int i = 0; i < x5data.length; i++)
			{
				DOMUtil.addIndent(ki, iconf, 2);			
				ki.appendChild(x5data[i].createNode(factory, iconf));
			}
		}

		if (pgpData != null && pgpData.length > 0)
		{
			for (int i = 0; i < pgpData.length; i++)
			{
				DOMUtil.addIndent(ki, iconf, 2);			
				ki.appendChild(pgpData[i].createNode(factory, iconf));
			}
		}

		if (spkiData != null && spkiData.length > 0)
		{
			for (int i = 0; i < spkiData.length; i++)
			{
				DOMUtil.addIndent(ki, iconf, 2);
				ki.appendChild(spkiData[i].createNode(factory, iconf));
			}
		}

		if (mgmtData != null && mgmtData.length > 0)
		{
			for (int i = 0; i < mgmtData.length; i++)
			{
				DOMUtil.addIndent(ki, iconf, 2);				
				ki.appendChild(DOMUtil.createTextElementNS(factory, "http://www.w3.org/2000/09/xmldsig#", "MgmtData",
						mgmtData[i]));
				
			}
		}

		if (unknowns != null && unknowns.length > 0)
		{
			for (int i = 0; i < unknowns.length; i++)
			{
				DOMUtil.addIndent(ki, iconf, 2);			
				// appendChild moves the stored element into the new tree, so calling this a second
				// time moves it again instead of copying it.
				ki.appendChild(unknowns[i]);
			}
		}
		// Adds the indent before the closing tag, one level shallower than the children.
		DOMUtil.addIndent(ki, iconf, 1);			

		return ki;

	}

	/**
	 * This method inserts a created KeyInfo Element to a Signature Element node.
	 * 
	 * @param signature
	 *            The signature Element node to where the KeyInfo is inserted.
	 * @exception SignatureStructureException
	 *                Occurs when the KeyInfo cannot be inserted due to the invalid structure of the Signature.
	 */
	public void insertTo(Element signature)	throws SignatureStructureException
	{
		insertTo(signature, null);
	}

	/**
	 * Same as {@link #insertTo(Element)}, with an argument to change the namespace prefix of the KeyInfo element.
	 * 
	 * @param prefix
	 *            The new namespace prefix used in the inserted KeyInfo element. <code>null</code> if the prefix has no need to be modified.
	 */
	public void insertTo(Element signature, String prefix) throws SignatureStructureException
	{
		insertTo(signature, prefix, DOMUtil.DEFAULT_INDENT);
	}

	/**
	 * Same as {@link #insertTo(Element, String)}, with an argument for indentation.<br>
	 * The KeyInfo element will be inserted right after the SignatureValue element.
	 * 
	 * @param iconf
	 *            The configuration of indentation.
	 */
	public void insertTo(Element signature, String prefix, IndentConfig iconf) throws SignatureStructureException
	{

		Element signatureValue = XSignature.getFirstChild(signature, "SignatureValue");

		if (signatureValue == null)
		{
			throw new SignatureStructureException("The Signature element has no SignatureValue element.");
		}
		// Captured before inserting so that KeyInfo lands right after SignatureValue. If next is
		// null, insertBefore appends at the end.
		Node next = signatureValue.getNextSibling();

		Document factory = signature.getOwnerDocument();
		Element keyInfo=getKeyInfoElement(factory,iconf);
		if (prefix == null)
		{
			// With no prefix, an unprefixed Signature already declares the default dsig namespace.
			// Any other tag name (a prefixed one) needs an explicit xmlns so the unprefixed
			// KeyInfo still resolves to dsig.
			if (!signature.getTagName().equals("Signature"))
			{
				keyInfo.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "http://www.w3.org/2000/09/xmldsig#");
			}

		}
		else
		{
			DOMUtil.replacePrefix(keyInfo, "http://www.w3.org/2000/09/xmldsig#", prefix);
			// The prefix is declared only when the Signature uses a different prefix. Any leftover
			// default dsig xmlns is then removed, since the elements now carry the prefix.
			if (!prefix.equals(signature.getPrefix()))
				keyInfo.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix,
						"http://www.w3.org/2000/09/xmldsig#");
			if ("http://www.w3.org/2000/09/xmldsig#".equals(keyInfo.getAttribute("xmlns")))
				keyInfo.removeAttribute("xmlns");
		}
		DOMUtil.addIndentBefore(signature, next, iconf, 1);
		signature.insertBefore(keyInfo, next);
	}

	private void traverse()	throws CertificateException, CRLException, SignatureStructureException, NoSuchAlgorithmException, InvalidKeySpecException
	{
		Vector keynamev = null;
		Vector x5v = null;
		Vector rmv = null;
		Vector pgpv = null;
		Vector spkiv = null;
		Vector mgmtv = null;
		Vector unknownv = null;

		
		for (Node ch = DOMUtil.getFirstChild2(keyInfo); ch != null; ch = DOMUtil.getNextSibling2(ch))
		{
			if (ch.getNodeType() == 1)
			{
				Element el = (Element)ch;
				
				// Elements outside the dsig namespace are dropped. Only unrecognized dsig children
				// go to unknowns, and getKeyInfoElement appends those nodes, which moves them out
				// of this KeyInfo element.
				if (XSignature.isDsigElement(el))
				{
					if (XSignature.isDsigElement(el, "KeyValue"))
					{
						// At most one KeyValue is allowed. A second one fails the whole parse
						// instead of overwriting the first.
						if (keyValue != null)
							throw new SignatureStructureException("Multiple KeyValue elements.");
						keyValue = ProcessKey.createKey(el);
					}
					else if (XSignature.isDsigElement(el, "KeyName"))
					{
						if (keynamev == null)
							keynamev = new Vector();
						keynamev.addElement(DOMUtil.getStringValue(el));
					}
					else if (XSignature.isDsigElement(el, "RetrievalMethod"))
					{
						if (rmv == null)
							rmv = new Vector();
						rmv.addElement(el);
					}
					else if (XSignature.isDsigElement(el, "X509Data"))
					{
						if (x5v == null)
							x5v = new Vector();
						x5v.addElement(new X509Data(el));
					}
					else if (XSignature.isDsigElement(el, "PGPData"))
					{
						if (pgpv == null)
							pgpv = new Vector();
						pgpv.addElement(new PGPData(el));
					}
					else if (XSignature.isDsigElement(el, "SPKIData"))
					{
						if (spkiv == null)
							spkiv = new Vector();
						spkiv.addElement(new SPKIData(el));
					}
					else if (XSignature.isDsigElement(el, "MgmtData"))
					{
						if (mgmtv == null)
							mgmtv = new Vector();
						mgmtv.addElement(DOMUtil.getStringValue(el));
					}
					else
					{
						if (unknownv == null)
							unknownv = new Vector();
						unknownv.addElement(el);
					}
				}

			}
		}

		if (keynamev != null && keynamev.size() > 0)
		{
			keyNames = new String[keynamev.size()];
			for (int i = 0; i < keynamev.size(); i++)
			{
				keyNames[i] = (String) keynamev.elementAt(i);
			}
		}

		if (x5v != null && x5v.size() > 0)
		{
			x5data = new X509Data[x5v.size()];
			for (int i = 0; i < x5v.size(); i++)
			{
				x5data[i] = (X509Data) x5v.elementAt(i);
			}
		}

		if (pgpv != null && pgpv.size() > 0)
		{
			pgpData = new PGPData[pgpv.size()];
			for (int i = 0; i < pgpv.size(); i++)
			{
				pgpData[i] = (PGPData) pgpv.elementAt(i);
			}
		}

		if (spkiv != null && spkiv.size() > 0)
		{
			spkiData = new SPKIData[spkiv.size()];
			for (int i = 0; i < spkiv.size(); i++)
			{
				spkiData[i] = (SPKIData) spkiv.elementAt(i);
			}
		}

		if (mgmtv != null && mgmtv.size() > 0)
		{
			mgmtData = new String[mgmtv.size()];
			for (int i = 0; i < mgmtv.size(); i++)
			{
				mgmtData[i] = (String) mgmtv.elementAt(i);
			}
		}

		if (rmv != null && rmv.size() > 0)
		{
			rmethods = new Element[rmv.size()];
			for (int i = 0; i < rmv.size(); i++)
			{
				rmethods[i] = (Element) rmv.elementAt(i);
			}
		}

		if (unknownv != null && unknownv.size() > 0)
		{
			unknowns = new Element[unknownv.size()];
			for (int i = 0; i < unknownv.size(); i++)
			{
				unknowns[i] = (Element) unknownv.elementAt(i);
			}
		}
	}

	/**
	 * This method gets the RetrievalMethod Elements inside the KeyInfo.
	 * 
	 * @return The array of RetrievalMethod Elements.
	 */
	public Element[] getRetrievalMethods()
	{
		return rmethods;
	}

	/**
	 * This method gets the KeyName property of the KeyInfo.
	 * 
	 * @return The array of Strings that represent the key names.
	 */
	public String[] getKeyNames()
	{
		return keyNames;
	}

	/**
	 * This method is for KeyInfo generation.<br>
	 * 
	 * @param names
	 *            The collection of the KeyName values.
	 */
	public void setKeyNames(String[] names)
	{
		keyNames = names;
	}

	/**
	 * This method gets the KeyValue property of the KeyInfo.
	 * 
	 * @return A Key object that represents the value of this KeyInfo element.
	 */
	public Key getKeyValue()
	{
		return keyValue;
	}

	/**
	 * This method is for KeyInfo generation.
	 * 
	 * @param key
	 *            The key value will be contained in the created signature.
	 */
	public void setKeyValue(Key key)
	{
		keyValue = key;
	}

	/**
	 * This method gets the X509Data property of the KeyInfo.
	 * 
	 * @return The array of X509Data objects.
	 */
	public X509Data[] getX509Data()
	{
		return x5data;
	}

	/**
	 * This method is for KeyInfo generation.
	 * 
	 * @param xdata
	 *            The X509Data values will be contained in the created signature.
	 */
	public void setX509Data(X509Data[] xdata)
	{
		x5data = xdata;
	}

	/**
	 * This method gets the PGPData property of the KeyInfo.
	 * 
	 * @return The array of PGPData objects.
	 */
	public PGPData[] getPGPData()
	{
		return pgpData;
	}

	/**
	 * This method is for KeyInfo generation.
	 * 
	 * @param pdata
	 *            The PGPData values will be contained in the created signature.
	 */
	public void setPGPData(PGPData[] pdata)
	{
		pgpData = pdata;
	}

	/**
	 * This method gets the SPKIData property of the KeyInfo.
	 * 
	 * @return The array of SPKIData objects.
	 */
	public SPKIData[] getSPKIData()
	{
		return spkiData;
	}

	/**
	 * This method is for KeyInfo generation.
	 * 
	 * @param sdata
	 *            The SPKIData values will be contained in the created signature.
	 */
	public void setSPKIData(SPKIData[] sdata)
	{
		spkiData = sdata;
	}

	/**
	 * This method gets the MgmtData property of the KeyInfo.
	 * 
	 * @return The array of Strings that represent MgmtData.
	 */
	public String[] getMgmtData()
	{
		return mgmtData;
	}

	/**
	 * This method is for KeyInfo generation.
	 * 
	 * @param mgmts
	 *            The MgmtData values will be contained in the created signature.
	 */
	public void setMgmtData(String[] mgmts)
	{
		mgmtData = mgmts;
	}

	/**
	 * This method gets the unknown child elements of KeyInfo.
	 * 
	 * @return The array of Element objects.
	 */
	public Element[] getUnknownChildren()
	{
		return unknowns;
	}

	/**
	 * This method is for KeyInfo generation
	 * 
	 * @param elems
	 *            The XML Elements will be contained in the created signature.
	 */
	public void setUnknownChildren(Element[] elems)
	{
		unknowns = elems;
	}

	/**
	 * The inner class for holding the SPKIData element.
	 */
	public static class SPKIData
	{
		Object[]	exps		= null;

		Element[]	unknowns	= null;

		public SPKIData()
		{
		}

		SPKIData(Element sd) 
		{
			Vector expv = null;
			Vector unknownv = null;

			// Non-SPKISexp children are kept in any namespace and re-appended on output. Appending
			// moves those nodes out of the parsed tree.
			for (Element child = DOMUtil.getFirstChildElement(sd); child != null; child = DOMUtil
					.getNextElement(child))
			{

				if (XSignature.isDsigElement(child, "SPKISexp"))
				{
					if (expv == null)
					{
						expv = new Vector();
					}
					// Each SPKISexp is stored as the decoded byte[], and createNode casts it back
					// to byte[]. Anything set through setSexps must also be byte[], or createNode
					// throws ClassCastException.
					expv.addElement(Base64.decode(DOMUtil.getStringValue(child)));
				}
				else
				{
					if (unknownv == null)
					{
						unknownv = new Vector();
					}
					unknownv.addElement(child);
				}
			}

			if (expv != null && expv.size() > 0)
			{
				exps = new Object[expv.size()];
				for (int i = 0; i < expv.size(); i++)
				{
					exps[i] = expv.elementAt(i);
				}
			}

			if (unknownv != null && unknownv.size() > 0)
			{
				unknowns = new Element[unknownv.size()];
				for (int i = 0; i < unknownv.size(); i++)
				{
					unknowns[i] = (Element) unknownv.elementAt(i);
				}
			}
		}

		/**
		 * This method gets the SPKISexp values of this SPKI object.
		 * 
		 * @return The array of the Objects that represent the SPKISexp values. Each element of the array is a byte[] that represent the content of SPKISexp element in raw (binary).
		 */
		public Object[] getSexps()
		{
			return exps;
		}

		/**
		 * This method is used to set the SPKISexp values into this SPKIData object.
		 * 
		 * @param exps
		 *            The array of the Objects that represent the SPKISexp values. Each element of the array is a byte[] that represent the content of SPKISexp element in raw (binary).
		 */
		public void setSexps(Object[] exps)
		{
			this.exps = exps;
		}

		/**
		 * This method gets the raw unknown child elements of SPKIData.
		 * 
		 * @return The array includes the elements from the input XML that are not understood by the implementation.
		 */
		public Element[] getUnknownChildren()
		{
			return unknowns;
		}

		/**
		 * This method sets the raw unknown child elements.
		 * 
		 * @param elems
		 *            The Elements will be included in the SPKIData.
		 */
		public void setUnknownChildren(Element[] elems)
		{
			this.unknowns = elems;
		}

		public Element createNode(Document factory)
		{
			return createNode(factory, null);
		}

		public Element createNode(Document factory, IndentConfig iconf)
		{
			Element spki = factory.createElementNS("http://www.w3.org/2000/09/xmldsig#", "SPKIData");

			if (exps != null && exps.length > 0)
			{
				for (int i = 0; i < exps.length; i++)
				{
					DOMUtil.addIndent(spki, iconf, 3);
					spki.appendChild(DOMUtil.createTextElementNS(factory, "http://www.w3.org/2000/09/xmldsig#",
							"SPKISexp", Base64.encode((byte[]) exps[i])));
				}
			}

			if (unknowns != null && unknowns.length > 0)
			{
				for (int i = 0; i < unknowns.length; i++)
				{
					DOMUtil.addIndent(spki, iconf, 3);
					spki.appendChild(unknowns[i]);
				}
			}
			DOMUtil.addIndent(spki, iconf, 2);
			return spki;
		}
	}

	/**
	 * The inner class for holding the PGPData element.
	 */
	public static class PGPData
	{
		String	keyId;

		byte[]	keyPacket;

		PGPData(Element pd) throws SignatureStructureException
		{
			// Children after PGPKeyPacket are not checked. If the first child is not PGPKeyID,
			// nothing is read, and keyId and keyPacket stay null with no error raised.
			Element firstChild = DOMUtil.getFirstChildElement(pd);

			if (firstChild == null)
			{
				throw new SignatureStructureException("PGPData element has no children.");
			}
			else if (XSignature.isDsigElement(firstChild, "PGPKeyID"))
			{
				keyId = DOMUtil.getStringValue(firstChild);

				Element nextChild = DOMUtil.getNextElement(firstChild);

				if (nextChild == null || !XSignature.isDsigElement(nextChild, "PGPKeyPacket"))

				{
					throw new SignatureStructureException("The next element of PGPKeyID is not PGPKeyPacket.");
				}

				keyPacket = Base64.decode(DOMUtil.getStringValue(nextChild));

			}
		}

		/**
		 * This method is for PGPData generation.
		 * 
		 * @param keyId
		 * @param packet
		 */
		public PGPData(String keyId, byte[] packet)
		{
			this.keyId = keyId;

			this.keyPacket = packet;

		}

		/**
		 * This method gets the PGPKeyID value of this PGPData element.
		 * 
		 * @return the PGPKeyID value of this PGPData element.
		 */
		public String getKeyID()
		{
			return keyId;
		}

		/**
		 * This method is used to set the PGPKeyID values into this PGPData object.
		 * 
		 * @param keyid
		 *            The PGPKeyID value to be set into this PGPData object. The value will be contained in the created signature.
		 */
		public void setKeyID(String keyid)
		{
			this.keyId = keyid;
		}

		/**
		 * This method gets the PGPKeyPacket value of this PGPData element.
		 * 
		 * @return The byte[] representation of the content of PGPKeyPacket element in raw.
		 */
		public byte[] getKeyPacket()
		{
			return keyPacket;
		}

		/**
		 * This method is used to set the PGPKeyPacket value into this PGPData object.
		 * 
		 * @param packet
		 *            The value of PGPKeyPacket element in raw format. It will be encoded in Base64 when the Element is created.
		 */
		public void setKeyPacket(byte[] packet)
		{
			this.keyPacket = packet;
		}

		public Element createNode(Document factory)
		{
			return createNode(factory, null);
		}

		public Element createNode(Document factory, IndentConfig iconf)
		{

			Element pgpData = factory.createElementNS("http://www.w3.org/2000/09/xmldsig#", "PGPData");

			Element pgpKeyId = factory.createElementNS("http://www.w3.org/2000/09/xmldsig#", "PGPKeyID");

			Element pgpKeyPacket = factory.createElementNS("http://www.w3.org/2000/09/xmldsig#", "PGPKeyPacket");

			DOMUtil.appendText(pgpKeyId, keyId);

			// keyPacket must not be null when the node is built, because it is always
			// base64-encoded here. Even a keyId-only PGPData still writes an empty PGPKeyPacket
			// element.
			DOMUtil.appendText(pgpKeyPacket, Base64.encode(keyPacket));

			DOMUtil.addIndent(pgpData, iconf, 3);			
			pgpData.appendChild(pgpKeyId);

			DOMUtil.addIndent(pgpData, iconf, 3);			
			pgpData.appendChild(pgpKeyPacket);

			DOMUtil.addIndent(pgpData, iconf, 2);			

			return pgpData;
		}
	}

	/**
	 * The inner class for holding the X509Data element.
	 */
	public static class X509Data 
	{
		String[]		issuerNames	 = null;
		BigInteger[]	serialNumbers = null;
		Object[]		skis		  = null;
		String[]		subjectNames	  = null;
		X509Certificate[] certs		  = null;
		X509CRL			 crl			= null;

		X509Data(Element x5data) throws CertificateException, CRLException, SignatureStructureException
		{
			Vector isVector = null;
			Vector skiVector = null;
			Vector snVector = null;
			Vector certsVector = null;
			CertificateFactory fact = null;

			for (Node x5 = DOMUtil.getFirstChild2(x5data); x5 != null; x5 = DOMUtil.getNextSibling2(x5))
			{
				if (x5.getNodeType() == 1)
				{
					Element x5Element = (Element)x5;
					
					// Only elements in the dsig namespace are read. Foreign-namespace children and
					// unrecognized dsig children are dropped and are not kept for output.
					if (XSignature.isDsigElement(x5Element))
					{
						if (XSignature.isDsigElement(x5Element, "X509Certificate"))
						{
							if (certsVector == null)
								certsVector = new Vector();

							// The factory is created lazily and shared by certificates and CRLs,
							// so an X509Data with neither never asks for an X.509 factory.
							if (fact == null)
								fact = CertificateFactory.getInstance("X.509");

							byte[] certbytes = Base64.decode(DOMUtil.getStringValue(x5Element));
							// Each certificate is parsed right away, so a malformed
							// X509Certificate throws CertificateException out of the constructor.
							// The KeyInfo constructor wraps that in an XSignatureException.
							ByteArrayInputStream bais = new ByteArrayInputStream(certbytes);
							X509Certificate cert = (X509Certificate) fact.generateCertificate(bais);
							certsVector.addElement(cert);
						}
						else if (XSignature.isDsigElement(x5Element, "X509IssuerSerial"))
						{
							if (isVector == null)
								isVector = new Vector();

							Element firstChild = DOMUtil.getFirstChildElement(x5Element);
							// An X509IssuerSerial without both an X509IssuerName and an
							// X509SerialNumber child, in that order, is silently skipped. A serial
							// that is not a decimal number throws NumberFormatException.
							if (firstChild != null && XSignature.isDsigElement(firstChild, "X509IssuerName"))
							{
								String issuerName = decodeDName(DOMUtil.getStringValue(firstChild));

								Element nextChild = DOMUtil.getNextElement(firstChild);

								if (nextChild != null && XSignature.isDsigElement(nextChild, "X509SerialNumber"))
								{
									BigInteger serial = new BigInteger(DOMUtil.getStringValue(nextChild));

									isVector.addElement(issuerName);

									isVector.addElement(serial);
								}
							}
						}
						else if (XSignature.isDsigElement(x5Element, "X509SKI"))
						{
							if (skiVector == null)
							{
								skiVector = new Vector();
							}
							skiVector.addElement(Base64.decode(DOMUtil.getStringValue(x5Element)));
						}
						else if (XSignature.isDsigElement(x5Element, "X509SubjectName"))
						{
							if (snVector == null)
							{
								snVector = new Vector();
							}
							snVector.addElement(decodeDName(DOMUtil.getStringValue(x5Element)));
						}
						else if (XSignature.isDsigElement(x5Element, "X509CRL"))
						{
							if (fact == null)
								fact = CertificateFactory.getInstance("X.509");

							byte[] bincrl = Base64.decode(DOMUtil.getStringValue(x5Element));
							ByteArrayInputStream bais = new ByteArrayInputStream(bincrl);
							// Only one CRL is kept. When there are several X509CRL elements, the
							// last one wins.
							crl = (X509CRL) fact.generateCRL(bais);
						}

					} // DSIG

				} // ELEMENT
			}

			if (isVector != null && isVector.size() > 0) // no duplication check
															// in case of
															// multiple
															// occurrence.
			{
				// Issuer names and serials are stored alternately in isVector as name, serial,
				// name, serial. A pair is added only when both children are present, so the size
				// is always even. For example, 3 complete X509IssuerSerial elements give size 6
				// and n = 3.
				int n = isVector.size() / 2;

				issuerNames = new String[n];
				serialNumbers = new BigInteger[n];

				for (int i = 0; i < n; i++)
				{
					issuerNames[i] = (String) isVector.elementAt(i * 2);
					serialNumbers[i] = (BigInteger) isVector.elementAt(i * 2 + 1);
				}
			}

			if (skiVector != null && skiVector.size() > 0)
			{
				skis = new Object[skiVector.size()];
				for (int i = 0; i < skiVector.size(); i++)
				{
					skis[i] = skiVector.elementAt(i);
				}
			}

			if (snVector != null && snVector.size() > 0)
			{
				subjectNames = new String[snVector.size()];
				for (int i = 0; i < snVector.size(); i++)
				{
					subjectNames[i] = (String) snVector.elementAt(i);
				}
			}

			if (certsVector != null && certsVector.size() > 0)
			{
				certs = new X509Certificate[certsVector.size()];
				for (int i = 0; i < certsVector.size(); i++)
				{
					certs[i] = (X509Certificate) certsVector.elementAt(i);
				}
			}

		}

		/**
		 * This constructor is for X509Data generation.
		 */
		public X509Data()
		{
		}

		/**
		 * This method gets the issuer distinguished names of X509IssuerSerial children elements.
		 * 
		 * @return The array of issuer distinguished names.
		 */
		public String[] getIssuerNames()
		{
			return issuerNames;
		}

		/**
		 * This method is used to set issuer distinguished names.
		 * 
		 * @param issuerNames
		 *            The array of issuer distinguished names of X509IssuerSerial children elements.
		 */
		public void setIssuerNames(String[] issuerNames)
		{
			if (this.issuerNames == null)
			{
				// Only takes effect while no issuer names are set; otherwise the call is ignored.
				// Every serial defaults to zero, and the serial array is sized to match the names,
				// so createNode can index serialNumbers[i] for each name.
				serialNumbers = new BigInteger[issuerNames.length];
				Arrays.fill(serialNumbers, BigInteger.ZERO);
				this.issuerNames = issuerNames;
			}
		}

		/**
		 * This method gets the serial numbers of X509IssuerSerial children elements.
		 * 
		 * @return The array of serial numbers.
		 */
		public BigInteger[] getSerialNumbers()
		{
			return serialNumbers;
		}

		/**
		 * This method gets the subject distinguished names of X509SubjectName children elements.
		 * 
		 * @return The array of the subject distinguished names.
		 */
		public String[] getSubjectNames()
		{
			return subjectNames;
		}

		/**
		 * This method gets the Subject Key Indentifier values of X509SKI children elements. The values are the content of each element converted from Base64 to binary.
		 * 
		 * @return The array of Objects that represents the SKI values. byte[] is stored in the array.
		 */
		public Object[] getSKIs()
		{
			return skis;
		}

		/**
		 * This method gets the X.509 certificates of X509Certificate children elements.
		 * 
		 * @return The array of X509Certificates.
		 */
		public X509Certificate[] getCertificates()
		{
			return certs;
		}

		/**
		 * This method stores the X.509 certificates in an array.
		 * 
		 * @param certs
		 *            The array of certificates.
		 */
		public void setCertificates(X509Certificate[] certs)
		{
			this.certs = certs;
		}

		/**
		 * This method stores a single X.509 certificate in an array.
		 * 
		 * @param cert
		 *            The certificate.
		 */
		public void setCertificate(X509Certificate cert)
		{
			certs = new X509Certificate[1];
			certs[0] = cert;
		}

		/**
		 * This method gets the X.509 CRL of X509CRL children elements.
		 * 
		 * @return The CRL.
		 */
		public X509CRL getCRL()
		{
			return crl;
		}

		/**
		 * This method is used to set the X.509 CRL.
		 * 
		 * @param crl
		 *            The X.509 CRL.
		 */
		public void setCRL(X509CRL crl)
		{
			this.crl = crl;
		}

		private static final String	OID_KEYIDENTIFIER	= "2.5.29.14";

		/**
		 * This method should be called before {@link #createNode(Document, IndentConfig)}. This method sets the signer's certificate information into this X509Data object.
		 * 
		 * @param signerCert
		 *            The signer's certificate.
		 * @param issuer
		 *            The flag to indicate the inclusion of X509IssuerSerial.
		 * @param subjectId
		 *            The flag to indicate the inclusion of X509SKI.
		 * @param subject
		 *            The flag to indicate the inclusion of X509SubjectName.
		 */
		public void setParameters(X509Certificate signerCert, boolean issuer, boolean subjectId, boolean subject)
		{
			crl = null;

			issuerNames = null;
			serialNumbers = null;
			if (issuer)
			{
				issuerNames = new String[1];
				serialNumbers = new BigInteger[1];
				issuerNames[0] = signerCert.getIssuerDN().getName();
				serialNumbers[0] = signerCert.getSerialNumber();
			}

			skis = null;
			if (subjectId)
			{
				byte[] der = signerCert.getExtensionValue(OID_KEYIDENTIFIER);

				if (der != null)
				{
					// Drops the first 4 bytes of the extension value and keeps the rest as the
					// SKI. getExtensionValue returns the OCTET STRING that wraps the extension;
					// the 4 bytes are taken to be that outer header plus the inner OCTET STRING
					// header. For a 20-byte identifier the extension value is 24 bytes and ki gets
					// bytes 4..23. Longer headers are not handled, and a value shorter than 4
					// bytes makes the array size negative.
					byte[] ki = new byte[der.length - 4]; // KeyIdentifier object
															// is wrapped by an
															// OCTET STRING
															// object.

					System.arraycopy(der, 4, ki, 0, der.length - 4);

					skis = new Object[1];
					skis[0] = ki;
				}
			}

			subjectNames = null;
			if (subject)
			{
				subjectNames = new String[1];
				subjectNames[0] = signerCert.getSubjectDN().getName();
			}

		}

		/**
		 * This method creates a X509Data element.
		 * 
		 * @param factory
		 *            document to be the owner document of the created X509Data element
		 * @return the X509Data element that has been created.
		 */
		public Element createNode(Document factory)
		{
			return createNode(factory, null);
		}

		public Element createNode(Document factory, IndentConfig iconf)
		{
			Element x5 = factory.createElementNS("http://www.w3.org/2000/09/xmldsig#", "X509Data");

			if (issuerNames != null && issuerNames.length > 0)
			{
				for (int i = 0; i < issuerNames.length; i++)
				{
					Element is = factory.createElementNS("http://www.w3.org/2000/09/xmldsig#", "X509IssuerSerial");
					DOMUtil.addIndent(is, iconf, 4);					

					is.appendChild(DOMUtil.createTextElementNS(factory, "http://www.w3.org/2000/09/xmldsig#",
							"X509IssuerName", encodeDName(issuerNames[i])));
					DOMUtil.addIndent(is, iconf, 4);					

					// serialNumbers must be at least as long as issuerNames and hold no null
					// entries. Both setIssuerNames and setParameters keep the two arrays the same
					// length.
					String num = serialNumbers[i].toString(10);

					is.appendChild(DOMUtil.createTextElementNS(factory, "http://www.w3.org/2000/09/xmldsig#",
							"X509SerialNumber", num));

					DOMUtil.addIndent(is, iconf, 3);					
					DOMUtil.addIndent(x5, iconf, 3);					

					x5.appendChild(is);

				}
			}

			if (skis != null && skis.length > 0)
			{
				for (int i = 0; i < skis.length; i++)
				{
					DOMUtil.addIndent(x5, iconf, 3);					
					x5.appendChild(DOMUtil.createTextElementNS(factory, "http://www.w3.org/2000/09/xmldsig#", "X509SKI",
							Base64.encode((byte[]) skis[i])));
				}
			}

			if (subjectNames != null && subjectNames.length > 0)
			{
				for (int i = 0; i < subjectNames.length; i++)
				{
					DOMUtil.addIndent(x5, iconf, 3);					
					x5.appendChild(DOMUtil.createTextElementNS(factory, "http://www.w3.org/2000/09/xmldsig#",
							"X509SubjectName", encodeDName(subjectNames[i])));
				}
			}

			if (certs != null && certs.length > 0)
			{
				for (int i = 0; i < certs.length; i++)
				{
					DOMUtil.addIndent(x5, iconf, 3);					
					String base64;
					try
					{
						byte[] raw =certs[i].getEncoded(); 
						base64=Base64.encode(raw );
						// Certificates and CRLs are split into indented lines only when
						// indentation is on; a null iconf counts as on. The plain base64 text is
						// otherwise one line.
						if(iconf==null||iconf.doIndentation())
							base64=Base64.format(base64,0,"\n",DOMUtil.getSpaces(iconf, 3));
					}
					catch (CertificateEncodingException cee)
					{
						// An encoding failure does not throw. Instead an error string is written
						// into the element text, and that string is not valid base64.
						base64 = "*** Internal error: java.security.cert.CertificateEncodingException: " + certs[i];
					}
					x5.appendChild(DOMUtil.createTextElementNS(factory, "http://www.w3.org/2000/09/xmldsig#",
							"X509Certificate", base64));
				}
			}

			if (crl != null)
			{
				DOMUtil.addIndent(x5, iconf, 3);					
				
				String base64;
				try
				{
					base64 = Base64.encode(crl.getEncoded());
				}
				catch (CRLException ce)
				{
					base64 = "*** Internal error: java.security.cert.CRLException: " + crl;
				}
				
				if(iconf==null||iconf.doIndentation())
					base64=Base64.format(base64,0,"\n",DOMUtil.getSpaces(iconf, 3));
				x5.appendChild(DOMUtil
						.createTextElementNS(factory, "http://www.w3.org/2000/09/xmldsig#", "X509CRL", base64));
			}
			DOMUtil.addIndent(x5, iconf, 2);					
			return x5;
		}

		/*--------------------------------------------------
		  * Translations from and to RFC2253 string.
		  *-------------------------------------------------*/

		private static void encodeRfc2253(StringBuffer buffer, StringBuffer attrv)
		{
			int length = attrv.length();
			if (length < 1)
				return;

			// A leading '#' would mark the value as hex-encoded BER in RFC 2253, so it is escaped
			// to keep it a plain string.
			if (attrv.charAt(0) == '#')
				buffer.append('\\');

			for (int i = 0; i < length; i++)
			{
				char ch = attrv.charAt(i);
				if (",+\"\\<>;".indexOf(ch) >= 0)
				{
					buffer.append('\\');
					buffer.append(ch);
				}
				else if (ch <= 0x1f)
				{
					buffer.append('\\');
					buffer.append("0123456789abcdef".charAt((ch >> 4) & 0x0f));
					buffer.append("0123456789abcdef".charAt(ch & 0x0f));
				}
				else if (ch == ' ')
				{
					// Only a trailing space is written as "\\20". An inner space is kept as is,
					// and a leading space is not escaped at all.
					if (i == length - 1)
						buffer.append("\\20");
					else
						buffer.append(ch);
				}
				else
					buffer.append(ch);
			}
		}

		private static void encodeJava(StringBuffer buffer, StringBuffer attrv)
		{
			int length = attrv.length();
			if (length < 1)
				return;

			boolean quote = false;

			// A value is quoted when it has a leading '#', a leading or trailing space, or any of
			// ",=+<>#;". Inside the quotes only '\\' and '"' are escaped.
			if (attrv.charAt(0) == '#' || attrv.charAt(0) == ' ' || attrv.charAt(length - 1) == ' ')
			{
				quote = true;
			}
			else
			{
				for (int i = 0; i < length; i++)
				{
					char ch = attrv.charAt(i);
					if (",=+<>#;".indexOf(ch) >= 0)
					{
						quote = true;
						break;
					}
				}
			}

			if (quote)
				buffer.append('"');

			for (int i = 0; i < length; i++)
			{
				char ch = attrv.charAt(i);
				if (ch == '\\' || ch == '"')
					buffer.append('\\');
				buffer.append(ch);
			}

			if (quote)
				buffer.append('"');
		}

		private static int decodeAttributeType(StringBuffer buffer, String dname, int read)
		{
			int length = dname.length();
			// Skips leading spaces, including the one after a ", " separator. If there is no '='
			// before the end, read returns length and the callers stop, so a trailing fragment
			// without a type is dropped.
			while (read < length && dname.charAt(read) == ' ')
				read++;
			if (read >= length)
				return read;

			int typestart = read;
			while (read < length && dname.charAt(read) != '=')
				read++;
			if (read >= length)
				return read;

			buffer.append(dname.substring(typestart, read));
			buffer.append('=');

			return ++read;
		}

		private static int decodeAttributeValue(StringBuffer buffer, String dname, int read)
		{
			char ch, ch2;
			char decoded;

			int length = dname.length();
			if (read >= length)
				return read;

			// '#'-prefixed values get no special handling

			boolean quote = false;
			if (dname.charAt(read) == '"')
			{
				read++;
				quote = true;
			}

			while (read < length)
			{
				ch = dname.charAt(read++);
				if (ch == '\\')
				{
					if (read >= length)
						buffer.append(ch); // a trailing '\' is kept as is.
					else
					{
						ch = dname.charAt(read++);

						if ("0123456789abcdefABCDEF".indexOf(ch) < 0) // not
																		// hexdecimal
																		// pair.
							buffer.append(ch);
						else
						{
							// The first hex digit becomes the high nibble. For "\\4A", '4' gives
							// 0x40, and adding 'a' (10) gives 0x4A, which is 'J'. A lone hex digit
							// is written back with its backslash so no half-decoded char is
							// emitted.
							decoded = (char) ("0123456789abcdef".indexOf(Character.toLowerCase(ch)) << 4);
							if (read >= length)
							{
								buffer.append('\\');
								buffer.append(ch);
							}
							else
							{
								ch2 = dname.charAt(read++);

								if ("0123456789abcdefABCDEF".indexOf(ch2) < 0) // not
																				// hexdecimal
																				// pair.
								{
									buffer.append('\\');
									buffer.append(ch);
									buffer.append(ch2);
								}
								else
								{
									decoded += "0123456789abcdef".indexOf(Character.toLowerCase(ch2));
									buffer.append(decoded);
								}
							}
						}
					}
				}
				else if (quote && ch == '"')
				{
					// The closing quote is consumed here. Anything between it and the next ',' is
					// left for decodeAttributeType, which treats it as part of the next type.
					break;
				}
				else if (!quote && ch == ',')
				{
					// Steps back onto the ',' so the callers see it, copy a separator and move on
					// to the next RDN. A ',' inside quotes or escaped with '\\' never ends the
					// value.
					read--;
					break;
				}
				else
					buffer.append(ch);

			}

			return read;

		}

		/**
		 * This method translates a distinguished name in a desired format according to RFC2253.
		 * 
		 * @param dname
		 *            A distinguished name.
		 * @return The distinguished name in RFC2253 format.
		 */
		public static String encodeDName(String dname)
		{
			int length = dname.length();
			StringBuffer buffer = new StringBuffer(length * 2);
			StringBuffer attr = new StringBuffer(length);
			int read = 0;

			while (read < length)
			{
				read = decodeAttributeType(buffer, dname, read);
				if (read >= length)
					break;

				attr.setLength(0);
				read = decodeAttributeValue(attr, dname, read);
				encodeRfc2253(buffer, attr);

				// Builds an RFC 2253 name: RDNs are joined by a bare ','. decodeDName does the
				// same walk but joins with ", " and quotes values the way encodeJava does.
				if (read < length && dname.charAt(read) == ',')
				{
					buffer.append(',');
					read++;
				}
			}

			return new String(buffer);
		}

		/**
		 * This method translates a distinguished name in a format given by Java SE.
		 * 
		 * @param dname
		 *            A distinguished name.
		 * @return The distinguished name in Java SE format.
		 */
		public static String decodeDName(String dname)
		{
			int length = dname.length();
			StringBuffer buffer = new StringBuffer(length * 2);
			StringBuffer attr = new StringBuffer(length);
			int read = 0;

			while (read < length)
			{
				read = decodeAttributeType(buffer, dname, read);
				if (read >= length)
					break;

				attr.setLength(0);
				read = decodeAttributeValue(attr, dname, read);
				encodeJava(buffer, attr);

				if (read < length && dname.charAt(read) == ',')
				{
					// Uses the Java SE style ", " separator, so a name read from XML compares
					// equal to a name from getIssuerDN().getName().
					buffer.append(", ");
					read++;
				}
			}

			return new String(buffer);
		}
	}

	private static byte[] convertBoolean2Binary(boolean[] bools)
	{
		// Packs the booleans MSB-first, 8 per byte, and pads the last byte with zero bits. For
		// example, 10 booleans give 1 + 1 = 2 bytes, and bools[0] is the 0x80 bit of bin[0].
		int binsize = bools.length >> 3; // 1 byte per 8 bits
		if ((bools.length & 7) != 0) // if the number of bits is not a multiple
										// of 8, allocate an additional byte.
			binsize++;
		byte[] bin = new byte[binsize];
		byte b = 0;

		// Loops over the padded bit count so the last partial byte is still stored when r reaches
		// 7.
		for (int i = 0; i < (binsize << 3); i++)
		{
			int r = i & 7; // remainder of division by 8
			if (i < bools.length && bools[i])
				b |= 1 << (7 - r);
			if (r == 7)
			{ // finished composing a byte.
				bin[i >> 3] = b;
				b = 0;
			}
		}

		return bin;

	}
}
