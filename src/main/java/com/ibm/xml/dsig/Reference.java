/*
 * Collects the settings of one signature reference (a URI, an optional Id and Type, an ordered
 * list of Transform elements, a digest algorithm and an optional object element) and turns them
 * into a Reference element on request. The setters only store values. getReferenceElement builds a
 * new element from them on every call, using the TemplateGenerator to create each element.
 */
package com.ibm.xml.dsig;

import com.ibm.dom.util.DOMUtil;
import com.ibm.dom.util.IndentConfig;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * An object that represents a Reference element in a signature.
 */

public class Reference {

    protected Reference(TemplateGenerator tg, String uri, Element objectElement) {
        this.gen = tg;
        this.uri = uri;
        this.objectElement = objectElement;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The list is created lazily, so it stays null until a transform is added, and then no
     * Transforms element is written. Transforms are written in the order they were added.
     */
    public void addTransform(Element transform) {
        if ( transforms == null ) {
            transforms = new Vector();
        }
        transforms.addElement(transform);
    }

    public void addTransform(String algorithm) {
        Element transform = gen.createElementNS("Transform");
        transform.setAttributeNS(null,
                                 "Algorithm", algorithm);
        addTransform(transform);
    }

    /**
     * Wraps the expression as the text of an XPath child inside a Transform whose Algorithm is the
     * XPath recommendation URI, then queues it like any other transform.
     */
    public void addXPathTransform(String expression) {
        Element transform = gen.createElementNS("Transform");
        transform.setAttributeNS(null,
                                 "Algorithm", "http://www.w3.org/TR/1999/REC-xpath-19991116");
        Element xpath = gen.createElementNS("XPath");
        DOMUtil.appendText(xpath,expression);
        transform.appendChild(xpath);
        addTransform(transform);
    }

    public void setDigestMethod(String digester) {
        this.digester = digester;
    }

    protected String getDigestMethod() {
        return digester;
    }

    /**
     * Passes null as the indent configuration.
     */
    public Element getReferenceElement() {
      return getReferenceElement( null );
    }

    /**
     * Children are written in the order Transforms (only when transforms exist), DigestMethod,
     * then an empty DigestValue. The stored transform nodes themselves are appended, so under DOM
     * rules a second call moves them out of the element that an earlier call returned.
     */
    public Element getReferenceElement(IndentConfig iconf) {
        gen.getDocument();
        Element or = // document reference
            gen.createElementNS("Reference");
        or.setAttributeNS(null, "URI", uri);
        if ( id != null ) {
            or.setAttributeNS(null, "Id", id);
        }
        if ( type != null ) {
            or.setAttributeNS(null, "Type", type);
        }
        DOMUtil.addIndent(or, iconf, 3);

        // transforms
        if ( transforms != null ) {
            Element transformsElement = gen.createElementNS("Transforms");
            for ( int i=0; i<transforms.size(); i++ ) {
                Element transformElement = (Element)transforms.elementAt(i);
                DOMUtil.addIndent(transformsElement, iconf, 4);
                transformsElement.appendChild(transformElement);
            }
            DOMUtil.addIndent(transformsElement, iconf, 3);
            or.appendChild(transformsElement);
            DOMUtil.addIndent(or, iconf, 3);
        }

        // digest method
        Element digestMethod = gen.createElementNS("DigestMethod");
        digestMethod.setAttributeNS(null,
                                    "Algorithm", digester);
        or.appendChild(digestMethod);
        DOMUtil.addIndent(or, iconf, 3);

        // digest value
        Element dvalue = gen.createElementNS("DigestValue");
        or.appendChild(dvalue);
        DOMUtil.addIndent(or, iconf, 2);
        return or;
    }

    protected Element getObjectElement() {
        return objectElement;
    }

    /**
     * True exactly when the constructor was given a non-null object element.
     */
    protected boolean isEnvelopedObject() {
        return objectElement != null;
    }

    String uri;
    String id;
    String type;
    TemplateGenerator gen;

    Element objectElement;
    Vector transforms;
    String digester;
}
