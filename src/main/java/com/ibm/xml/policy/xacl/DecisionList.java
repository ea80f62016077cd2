/*
 * Collects the decisions made for one access request in the order they are added, along with a
 * node-to-decision index and counts of "grant" and "deny" decisions. The evaluator adds decisions
 * as it walks nodes and calls resolve_conflict to prune them against the policy's setting. Callers
 * then read a node's decision or permission, or turn the whole list into an XML document.
 */
package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.Util;

import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DecisionList have decisions for access requests.
 *
 */
public class DecisionList
{
  /**
   * Maps each target node to the most recently added decision for it, because put replaces any
   * earlier entry for the same node.
   */
  private final Hashtable m_Node2Decision;
  private final Vector m_DecisionList;
  private final AccessRequest m_AccessRequest;
  /**
   * Only permissions exactly "grant" or "deny" are counted; resolve_conflict acts only when both
   * counts are above zero.
   */
  private int m_NumOfGrant;
  private int m_NumOfDeny;

  DecisionList( AccessRequest accessReq )
  {
    m_DecisionList = new Vector();
    m_Node2Decision = new Hashtable();
    m_AccessRequest = accessReq;
    m_NumOfGrant = 0;
    m_NumOfDeny = 0;
  }
    
  void addElement( Decision decision )
  {
    m_DecisionList.addElement( decision );
    m_Node2Decision.put( decision.getTargetNode(), decision );
    if( decision.getPermission().equals( "grant" ) )
      m_NumOfGrant += 1;
    else if( decision.getPermission().equals( "deny" ) )
      m_NumOfDeny += 1;
  }
  
  void removeElement( Decision decision )
  {
    // The node index then maps the target node to its last remaining decision, or to none.
    if( m_DecisionList.removeElement( decision ) ){
      // The index is rebuilt only when it pointed at the removed decision; otherwise its entry for
      // that node is a decision that stays.
      if( m_Node2Decision.get( decision.getTargetNode() ) == decision ){
	m_Node2Decision.remove( decision.getTargetNode() );
	for( int i = 0; i < size(); i++ )
	  if( elementAt( i ).getTargetNode() == decision.getTargetNode() )
	    m_Node2Decision.put( decision.getTargetNode(), elementAt( i ) );
      }
      if( decision.getPermission().equals( "grant" ) )
	m_NumOfGrant -= 1;
      else if( decision.getPermission().equals( "deny" ) )
	m_NumOfDeny -= 1;
    }
  }

  public int size()
  {
    return m_DecisionList.size();
  }

  public Decision getDecision( int i )
  {
    return elementAt( i );
  }

  Decision elementAt( int i )
  {
    return (Decision)( m_DecisionList.elementAt( i ) );
  }

  public Decision getDecision( Node node ) throws XaclException
  {
    // A node with no decision raises an exception naming its XPath instead of returning null.
    Decision d = (Decision)( m_Node2Decision.get( node ) );
    if( d == null ){
      throw new XaclException( XaclException.DECISION_NOT_FOUND, 
			       "(" + Util.makeXPath( node ) + ")" );
    }
    return d;
  }

  void removeAllElements()
  {
    m_DecisionList.removeAllElements();
    m_Node2Decision.clear();
    m_NumOfGrant = 0;
    m_NumOfDeny = 0;
  }

  public AccessRequest getAccessRequest()
  {
    return m_AccessRequest;
  }

  /**
   * Returns true only for "grant"; any other non-null permission, such as "deny" or a default
   * policy value, gives false.
   */
  public boolean getPermission( Node node ) throws XaclException
  {
    Decision d = (Decision)( m_Node2Decision.get( node ) );
    if( d == null || d.getPermission() == null ){
      throw new XaclException( XaclException.DECISION_NOT_FOUND, 
			       "during checking the decision list on " + Util.makeXPath( node ) );
    }
    if( d.getPermission().equals( "grant" ) ){
      return true;
    }
    else{
      return false;
    }
  }

  /**
   * Builds a new DOM document with a decision_list root in the namespace below, then the access
   * request element, then one element per decision in list order.
   */
  public Document getDocument() throws ParserConfigurationException
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = factory.newDocumentBuilder();
    Document document = builder.newDocument();

    final String ns = "http://www.trl.ibm.com/projects/xml/xacl";
    Element root = document.createElementNS( ns, "decision_list" );
    root.setAttribute( "xmlns", ns );
    document.appendChild( root );
	
    root.appendChild( m_AccessRequest.createElement( document ) );
	
    for( int i = 0; i < m_DecisionList.size(); i++ ){
      Decision d = (Decision)( m_DecisionList.elementAt( i ) );
      root.appendChild( d.createElement( document ) );
    }
	
    return document;
  }

  /**
   * With both grant and deny present, the policy's setting for the action decides: "dtp" removes
   * every grant, "gtp" removes every deny, "ntp" empties the list, "error" throws, and any other
   * value leaves the list as it is. A list holding only one kind is never touched.
   */
  void resolve_conflict( Policy policy ) throws XaclException
  {
    String action_name = m_AccessRequest.getAction().getName();

    if( m_NumOfGrant > 0 && m_NumOfDeny > 0 ){
      String crp = policy.getProperty().getPolicyDefinition( action_name ).getConflictResolutionPolicy();
      int size = m_DecisionList.size();
      if( crp.equals( "dtp" ) ){
	for( int i = 0; i < size; i++ ){
	  if( elementAt(i).getPermission().equals( "grant" ) ){
	    removeElement( elementAt(i) );
	    // Removal shifts later decisions left, so the index and the bound step back; with [grant,
	    // deny, grant] and "dtp", index 0 is checked twice and the list ends as [deny].
	    i -= 1;
	    size -= 1;
	  }
	}
      }
      else if( crp.equals( "gtp" ) ){
	for( int i = 0; i < size; i++ ){
	  if( elementAt( i ).getPermission().equals( "deny" ) ){
	    removeElement( elementAt(i) );
	    i -= 1;
	    size -= 1;
	  }
	}
      }
      else if( crp.equals( "ntp" ) ){
	removeAllElements();
      }
      else if( crp.equals( "error" ) ){
	throw new XaclException( XaclException.CONFLICT_RESOLUTION_POLICY_ERROR, null );
      }
    }
  }
}
