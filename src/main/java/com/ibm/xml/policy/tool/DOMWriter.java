package com.ibm.xml.policy.tool;

import java.awt.Color;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/****************************************************************
 * Writes a DOM NodeTree to a JXMLTextPane in colored XML text format.
 *
 */

public class DOMWriter {

	// color for node names
	private Color node_name_color = new Color (160,0,0);
    
    // normalize a string
    private String normalize(String s) {
        // Escapes markup characters so values print as literal text; for example a&b<c becomes
        // a&amp;b&lt;c. A null string yields an empty result.
        StringBuffer str = new StringBuffer();
  	
        int len = (s != null) ? s.length() : 0;
        for (int i = 0; i < len; i++) {
           char ch = s.charAt(i);
           switch (ch) {
                case '<': {
                    str.append("&lt;");
                    break;
               }
               case '>': {
                     str.append("&gt;");
                     break;
                }
                case '&': {
                     str.append("&amp;");
                     break;
                }
                case '"': {
                     str.append("&quot;");
                     break;
                }
                case '\r':
                case '\n': {
                     // In canonical mode line breaks become character references, so a newline
                     // prints as &#10; and a carriage return as &#13;. Otherwise they fall through
                     // to the default case and print as they are.
                     if(canonical) {
                        str.append("&#");
                        str.append(Integer.toString(ch));
                        str.append(';');
                        break;
                    }
                    // else, default append char
                }
                default: {
                    str.append(ch);
                }
            }
        }
        return (str.toString());
        
    } // normalize(String):String


	/** variable used to control canonical output */
	private boolean canonical;


	/** Constructor. */
	public DOMWriter()
    {
	}

    /** Print a <code>Node</code> on JXMLTextPane. */
    public void print(JXMLTextPane jtp, Node node)
    {
		// A null indent is turned into an empty string by the three-argument overload, so this
		// starts with no indentation.
		print(jtp, node, null);
	}
    
	/** Print a <code>Node</code> on JXMLTextPane that belongs to an indented chain. */
    public void print(JXMLTextPane jtp, Node node, String indent)
    {
		// Recursion appends two spaces per level to this prefix, so it must never be null.
		if (indent == null) indent="";
		
		if (node == null) {
           return;
        }
		
		// if we want a PURE XML representtaion then "disable" indentation
		if(PURE) {
			indent="";
		}

		// type of node
		int type = node.getNodeType();
        String data;
	switch (type) {
            // print document
            case Node.DOCUMENT_NODE: {
				
               if(jtp!=null) {
			   	   // The XML declaration is always written first; the encoding is added only when
			   	   // one has been set.
			   	   jtp.print("<?xml version=\"1.0\"", Color.blue);
                   if (encoding != null) {
                      jtp.print(" encoding=\""+encoding+'"', Color.blue);
                   }
                   jtp.print("?>", Color.blue);
                 }

                DocumentType docType = ((Document)node).getDoctype();

                if (docType != null) {
                    if (jtp!=null) {
			// When no public id has been set, this document's doctype name is printed.
			String name = publicId;
			if (name == null) {
			     name = docType.getName();
			}
			    jtp.print("\n<!DOCTYPE " +
                                         name, Color.blue);
		    if (systemId != null) {
                          jtp.print(" SYSTEM \"" +
                                              systemId +
                                              '"', Color.blue);
		      }
                          jtp.print(">", Color.blue);
		}
                    } else {
                    // Without a DOCTYPE node, a DOCTYPE is still written, named after the root
                    // element unless a public id was already set.
                    Node root = ((Document)node).getDocumentElement();
		    String name = publicId;
		    if (name == null && root != null) {
                    name = root.getNodeName();
		    }
                        if (root != null) {
				if(jtp!=null) {
                            jtp.print("\n<!DOCTYPE " + name, Color.blue);

                            if (systemId != null) {
                                jtp.print(" SYSTEM \"" +
                                                   systemId +
                                                   '"', Color.blue);
                            }

                            jtp.print(">", Color.blue);
                            }
                        }
                    }

                // The root element starts with a newline prefix, so every element begins on its
                // own line and nested ones get two more spaces per level.
                print(jtp, ((Document)node).getDocumentElement(), "\n");
                                   
                break;
            }// case DOCUMENTNODE



		  // element
         case Node.ELEMENT_NODE: {
				 
                if(jtp!=null) {
				   jtp.print(indent, Color.white);
                   jtp.print("<", Color.blue);
                   jtp.print(node.getNodeName(), node_name_color);
                 }
		
                // Attributes are printed in name order, so the output does not depend on the order
                // of the DOM's attribute map.
                Attr[] attrs2 = sortAttributes(node.getAttributes());

                // do attribute
		boolean xmlns_flag=false;
                for (int i = 0; i < attrs2.length; i++) {
                    Attr attr = attrs2[i];
			
		    if(attr.getNodeName().equals("xmlns"))
			xmlns_flag=true;

                   if(jtp!=null) {
                   jtp.print(" ", Color.white);
                   jtp.print(attr.getNodeName(), node_name_color);
                   jtp.print("=\"", Color.blue);

				// Values of permission and xmlns attributes are highlighted: grant in green,
				// anything else in red.
				if(attr.getNodeName().equals("permission") || attr.getNodeName().equals("xmlns")) {
					if(attr.getNodeValue().equals("grant"))
						jtp.print(normalize(attr.getNodeValue()), Color.green.darker());
					else if(attr.getNodeValue().equals("deny"))
						jtp.print(normalize(attr.getNodeValue()), Color.red);
					else
						jtp.print(normalize(attr.getNodeValue()), Color.red);
				} 
				else
					jtp.print(normalize(attr.getNodeValue()), Color.black);

                   jtp.print("\"", Color.blue);
                    }
			
                }

		    // if <xmlns=""> is not explicitly specified in the policy 
		    if(!xmlns_flag) {
			// check whether it is missing due to DOM ommision of this default attribute
		 		String ns_uri = node.getNamespaceURI();
		    		// This assumes the element has a parent; a detached element would fail here.
		    		Node parent = node.getParentNode();
				String parent_ns_uri;
				
				// only an element parent contributes a namespace to compare with
				if(parent.getNodeType()==Node.ELEMENT_NODE) {
               				parent_ns_uri = parent.getNamespaceURI();
				}
				else {
					parent_ns_uri=null;
				}				

         			// The namespace is printed again only when it differs from the parent's. A
         			// root element under the document node is always compared against null.
         			if ((parent_ns_uri!=null || ns_uri!=null) && (
					(parent_ns_uri==null && ns_uri!=null) || (parent_ns_uri!=null && ns_uri==null) ||
							!parent_ns_uri.equals(ns_uri))) {
					
					if(parent.getNodeType() == Node.DOCUMENT_NODE)
						if(ns_uri==null) ns_uri=null;
					// Under the document node an empty namespace URI counts as none, so no empty
					// xmlns attribute is printed.
					if(parent.getNodeType() == Node.DOCUMENT_NODE)
						if(ns_uri.equals("")) ns_uri=null;

            				if(ns_uri!=null && jtp!=null) {

                                   		jtp.print(" ", Color.white);
						jtp.print("xmlns", node_name_color);
                                   		jtp.print("=\"", Color.blue);
                                   		jtp.print(normalize(ns_uri), Color.red);
                                   		jtp.print("\"", Color.blue);
				   	}
		      	}
		    }

			
                //end of element when no children
                if (!node.hasChildNodes()) {
		    if(jtp!=null)
                       jtp.print("/>", Color.blue);
		    break;
                 }

		 if(jtp!=null)	// end of start tag when there are children
                   jtp.print(">", Color.blue);
                    
                NodeList children = node.getChildNodes();
                if (children != null) {
                    int len = children.getLength();
                    for (int i = 0; i < len; i++) {
                        // Each child is printed with two more spaces than its parent.
                        print(jtp, children.item(i), indent + "  ");
                    }
                }
			
                break;
            }// case element



            // handle entity reference nodes
            case Node.ENTITY_REFERENCE_NODE: {
                // In canonical mode the entity's expanded children are printed in place of the
                // reference.
                if (canonical) {
                    // we want a canonical output, so put the children within the entity node
                    NodeList children = node.getChildNodes();
                    if (children != null) {
                        int len = children.getLength();
                        for (int i = 0; i < len; i++) {
                            print(jtp, children.item(i), indent + "  ");    
                        }
                    }
                } else {
                    if (jtp!=null) {
                        jtp.print("&", Color.blue);
                        jtp.print(node.getNodeName(), Color.blue);
                        jtp.print(";", Color.blue);
                    }
                }
                break;
            }
  
            // handle cdata section nodes
            case Node.CDATA_SECTION_NODE: {

				data = node.getNodeValue();
				
				// An empty CDATA section prints nothing at all.
				if(data!=null && !data.equals("")) {
					if(jtp!=null) {
						jtp.print(indent, Color.black);
                        jtp.print("<![CDATA["+data+"]]>", Color.black);
                    }
				}
					
                break;
            }         
             
			// handle text nodes
            case Node.TEXT_NODE: {
                data = node.getNodeValue();
                if (!PURE) {
					// Outside pure mode text is trimmed and escaped, so text that is only
					// whitespace disappears. In pure mode it prints raw.
					data = normalize(data.trim());
                }
				
				if (data!=null && !data.equals("")) {
                    if (jtp!=null) {
                       jtp.print(data, Color.black);
                    }
                    // After printed text, the next closing tag goes on the same line. The flag is
                    // set back to true once that closing tag has been written.
                    INDENT_NEXT=false;
  
				}
                break;
            } // case text

            case Node.PROCESSING_INSTRUCTION_NODE: {
                    data = node.getNodeValue();

                    if (jtp!=null) {
                       jtp.print(indent, Color.blue);
                       jtp.print("<?", Color.blue);
                       jtp.print(node.getNodeName(), Color.blue);
                        if (data!=null && data.length() > 0) {
                          jtp.print(" ", Color.blue);
                          jtp.print(data, Color.black);
                       }
                       jtp.print("?>", Color.blue);
                    }
               
                break;
            } // case processing

            case Node.COMMENT_NODE: {
                if (jtp!=null) {
                   jtp.print(indent, Color.white);
                   jtp.print("<!--\n", Color.blue);

                    data = node.getNodeValue();
                    if (data != null && data.length() > 0) {
                       jtp.print(data, Color.gray);
                    }

                    jtp.print("\n-->", Color.blue);
                }
                break;
            }
                
        } // end of switch()



	// if type is an element, we did not close its tag before visiting its children,
	// so we must terminate its tag
	if(type == Node.ELEMENT_NODE && node.hasChildNodes())
		// beware of printing child nodes on separate lines or having 2 indents as a result
                if (jtp!=null) {
			// The indent before a closing tag is skipped right after inline text, so that text and
			// its end tag stay on one line.
			if(INDENT_NEXT) {
				jtp.print(indent, Color.white);
			}
			else {
				INDENT_NEXT=true;
			}

			jtp.print("</", Color.blue);	// end of element after the children
			jtp.print(node.getNodeName(), node_name_color);
			jtp.print(">", Color.blue);
		}
		
    } // end of print()
	
	private boolean PURE=false;

/***************************************************************/
/*               formatting directives                         */
/***************************************************************/

    private boolean INDENT_NEXT = true; // a flag as to whether the next '\n'+indent should be printed; used for correctly printing child whitespace tags

    /**
     * PUBLIC ID
     *
     * <i>External identifier.</i>
     *
     * @see #setPublicId
     */
    private String publicId=null;
    private String systemId=null;
    private String encoding=null;
    
    // OPTIONAL methods to TELL WRITER to:
    // 1) write DOCTYPE public id (pid)
    public void setPublicId(String pid) {
	publicId = pid;
    }
    // 2) write DOCTYPE system id (sid)
    public void setSystemId(String sid) {
	systemId = sid;
	}
    // 3) write encoding (enc)
    public void setEncoding(String enc) {
	encoding = enc;
    }

    
    public void setCanonical(boolean canonical) {
        this.canonical = canonical;
    }
	
	public void setPure(boolean p) {
		PURE=p;
	}
    
    private Attr[] sortAttributes(NamedNodeMap attrs) {

        int len = (attrs != null) ? attrs.getLength() : 0;
        Attr[] array = new Attr[len];
        for (int i = 0; i < len; i++) {
            array[i] = (Attr)attrs.item(i);
        }
        // This is a selection sort by name: each pass moves the smallest remaining name to
        // position i. It takes O(n²) comparisons, which is fine for the small attribute lists an
        // element has.
        for (int i = 0; i < len - 1; i++) {
            String name  = array[i].getNodeName();
            int    index = i;
            for (int j = i + 1; j < len; j++) {
                String curName  = array[j].getNodeName();
                if (curName.compareTo(name) < 0) {
                    name  = curName;
                    index = j;
                }
            }
            if (index != i) {
                Attr temp    = array[i];
                array[i]     = array[index];
                array[index] = temp;
            }
        }

        return (array);

    } // sortAttributes(NamedNodeMap):Attr[]
    
}// DOMWriter
