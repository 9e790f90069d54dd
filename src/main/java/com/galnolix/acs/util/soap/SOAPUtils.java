/*
 * Finds a required child of a SAAJ element, either by qualified Name or by local name alone, and
 * throws a SOAPException naming the child and parent when there is none. The Name form also
 * compares the namespace, so a Name created without one matches only children that have no
 * namespace. The String form ignores namespaces, which lets parsing accept any prefix a sender
 * binds.
 */
package com.galnolix.acs.util.soap;

import java.util.Iterator;

import javax.xml.soap.Name;
import javax.xml.soap.Node;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

/**
 * Lookups of child elements. A missing child is a SOAPException.
 */
public class SOAPUtils {

  /**
   * Returns the first match in document order; later duplicates are ignored.
   */
  public static SOAPElement getChildElement(final SOAPElement parent, final Name name)
    throws SOAPException {
    final Iterator< ? > it = parent.getChildElements(name);
    if (it.hasNext()) {
      return (SOAPElement) it.next();
    }
    throw new SOAPException("No child element " + name.getQualifiedName() + " in "
      + parent.getElementName().getQualifiedName());
  }

  /**
   * Matches the local name alone, whatever the child's namespace.
   */
  public static SOAPElement getChildElement(final SOAPElement parent, final String localName)
    throws SOAPException {
    // Walks every child node, skipping text and other non-element nodes, and returns the first
    // element whose local name matches.
    for (Iterator< ? > it = parent.getChildElements(); it.hasNext();) {
      final Node node = (Node) it.next();
      if (node instanceof SOAPElement && localName.equals(((SOAPElement) node).getLocalName())) {
        return (SOAPElement) node;
      }
    }
    throw new SOAPException("No child element " + localName + " in "
      + parent.getElementName().getQualifiedName());
  }

  /**
   * Throws like the lookup when the child is missing; otherwise returns the child's text as SAAJ
   * reports it.
   */
  public static String getChildElementValue(final SOAPElement parent, final Name name)
    throws SOAPException {
    return getChildElement(parent, name).getValue();
  }
}
