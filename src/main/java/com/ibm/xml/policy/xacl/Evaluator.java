/*
 * Decides an access request against a policy for a DOM node and, for some request types, for every
 * attribute and element below it. Each node's decision starts from the ACLs the policy matches. It
 * is then changed by propagation from its parent (downward) and from its children and attributes
 * (upward), as the action's policy definition directs, and finally by conflict resolution and the
 * default policy. Per-node results and in-progress nodes are kept in hash tables that evaluate
 * clears at the start of each call. Last, each decision gets an XPath for its node.
 */
package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.Util;

import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluator class evaluates for a tree node in the target document. 
 *
 */
class Evaluator {	
  /**
   * Finished decision per node for the current evaluate call, so nodes that parent and child
   * evaluation reach again are not decided twice.
   */
  private final Hashtable	m_Pool;
  /**
   * Node-to-XPath table, cleared and refilled each time createNode2XPathTable runs.
   */
  private final Hashtable m_Node2XPathTable;
  /**
   * Nodes whose evaluation has started but not returned; checked before recursing to a parent,
   * child or attribute, so propagation never loops back into a node on the current path.
   */
  private final Hashtable m_Evaluating;

  Evaluator(){
    m_Pool = new Hashtable();
    m_Evaluating = new Hashtable();
    m_Node2XPathTable = new Hashtable();
  }

  DecisionList evaluate( AccessRequest		accessReq, 
		       DOMHandler			targetDocHandler,
		       Policy				policy,
		       Element			status,
		       Hierarchy			roleHierarchy,
		       Hierarchy			groupHierarchy,
		       Object				context ) throws XaclException
  {
    DecisionList decisionList = new DecisionList(accessReq);
    String requested_action = accessReq.getAction().getName();

    // Registers a new PolicyDefinition for an action the policy does not define, because later
    // steps fetch it and call methods on it without a null check.
    if( policy.getProperty().getPolicyDefinition( requested_action ) == null ){
      policy.getProperty().setPolicyDefinition( requested_action, new PolicyDefinition( requested_action ) );
    }

    m_Pool.clear();
    m_Evaluating.clear();
    m_Node2XPathTable.clear();

    internal_evaluate( accessReq,
		     targetDocHandler,
		     policy,
		     status,
	             roleHierarchy,
		     groupHierarchy,
		     context,
		     decisionList );

    // For "basic" requests, and for actions other than "read" on types other than "query", only
    // the first decision gets an XPath, taken from the request. That first decision is the target
    // node's own, added first by internal_evaluate.
    if( accessReq.getType().equals("basic") 
	|| (!( requested_action.equals("read") ) && !( accessReq.getType().equals("query") )) ){
      Decision d = decisionList.elementAt( 0 );
      d.setTargetNodeXPath( accessReq.getTargetNodeXPath() );
    }
    else{
      // Otherwise XPaths are derived from the target node downward; a decision whose node is
      // missing from that table fails the whole call.
      Node tn = accessReq.getTargetNode();
      Hashtable Node2XPath = createNode2XPathTable( tn );
      for( int i = 0; i < decisionList.size(); i++ ){
	Decision d = decisionList.elementAt( i );
	String xpath = (String)( Node2XPath.get( d.getTargetNode() ) );
	if( xpath == null ){
	  throw new XaclException( XaclException.FAILED_TO_MAKE_XPATH, "when making a Node2XPath table" );
	}
	d.setTargetNodeXPath( xpath );
      }
    }

    return decisionList;
  }

  private void internal_evaluate( AccessRequest		accessReq,
		      DOMHandler			targetDocHandler,
		      Policy				policy,
		      Element			status,
		      Hierarchy			roleHierarchy,
		      Hierarchy			groupHierarchy,
		      Object				context,
		      DecisionList			decisionList ) throws XaclException
  {
    Decision decision;

    Node query = accessReq.getTargetNode();

    decision = basic_evaluation( accessReq,
				 query,
				 targetDocHandler,
				policy,
				status,
				roleHierarchy,
				groupHierarchy,
				context );
    decisionList.addElement( decision );

    // if query(downward), check the subtree.
    boolean	eval_subtree = false;
    // The request type decides whether descendants are decided too: "query" always, "execute"
    // unless the action is write, create or delete, and "basic" or any other type never.
    if( accessReq.getType().equals("basic") ){
      eval_subtree = false;
    }
    else if( accessReq.getType().equals("query") ){
      eval_subtree = true;
    }
    else if( accessReq.getType().equals("execute") ){
      if( accessReq.getAction().getName().equals("write")  
	  || accessReq.getAction().getName().equals("create") 
	  || accessReq.getAction().getName().equals("delete") ){
	eval_subtree = false;
      }
      else{
	eval_subtree = true;
      }
    }
    else{
      eval_subtree = false;
    }

       // An attribute target has no subtree, and the subtree walk below casts the target to
       // Element.
       if( accessReq.getTargetNode().getNodeType() == Node.ATTRIBUTE_NODE )
	  eval_subtree = false;

    if( eval_subtree == true )
      basic_evaluation_for_subtree( accessReq,
				    (Element)query,
				    decisionList,
				    targetDocHandler,
				    policy,
				    status,
				    roleHierarchy,
				    groupHierarchy,
				    context );
  }
  
  /**
   * Depth-first walk that adds decisions for the element's attributes, skipped when the action is
   * "create". It then adds, for each child element in order, its decision followed by its own
   * subtree. Text and other non-element children get none, and namespace declaration attributes
   * are never decided.
   */
  private void basic_evaluation_for_subtree( AccessRequest accessReq,
					     Element query,
					     DecisionList decisionList,
					     DOMHandler targetDocHandler,
					     Policy policy,
					     Element status,
					     Hierarchy roleHierarchy,
					     Hierarchy groupHierarchy,
					     Object context ) throws XaclException
  {
    Decision decision;
    if( !( accessReq.getAction().getName().equals( "create" ) ) ){
      NamedNodeMap map = query.getAttributes();
      int attr_size = map.getLength();
      for( int i = 0; i < attr_size; i++ ){
	Attr attr = (Attr)map.item(i);
		  if( attr.getName().startsWith( "xmlns:" ) || attr.getName().equals( "xmlns" ) )
	    continue;

	decision = basic_evaluation( accessReq,
				     attr,
				     targetDocHandler,
				     policy,
				     status,
				     roleHierarchy,
				     groupHierarchy,
				     context );
	decisionList.addElement( decision );
      }
    }
    NodeList nodeList = query.getChildNodes();
    int size = nodeList.getLength();
    for( int i = 0; i < size; i++ ){
      if( nodeList.item(i).getNodeType() == Node.ELEMENT_NODE ){
	decision = basic_evaluation( accessReq,
				     nodeList.item(i),
				     targetDocHandler,
				     policy,
				     status,
				     roleHierarchy,
				     groupHierarchy,
				     context );
	decisionList.addElement( decision );
	basic_evaluation_for_subtree( accessReq,
				      (Element)(nodeList.item(i)),
				      decisionList,
				      targetDocHandler,
				      policy,
				      status, 
				      roleHierarchy,
				      groupHierarchy,
				      context );
      }
    }
  }
  
  private Decision basic_evaluation( AccessRequest		accessReq,
			     Node			query,
			     DOMHandler			targetDocHandler,
			     Policy				policy,
			     Element			status,
			     Hierarchy			roleHierarchy,
			     Hierarchy			groupHierarchy,
			     Object				context ) throws XaclException
  {	
    Decision decision;

    String requestedAction = accessReq.getAction().getName();

    // The cache also stops repeated work, since parents and children evaluate each other
    // recursively. A node still being evaluated is not entered again: a parent evaluated for a
    // child's downward pass leaves that child out of its upward pass, and the other way round.
    decision = (Decision)(m_Pool.get( query ));
    if( decision != null )
      {
	return decision;
      }
    // Marked before any recursion so that the parent and child passes below skip this node instead
    // of recursing back into it.
    m_Evaluating.put( query, query );

    AclList aclList = policy.matching( accessReq,
			      query,
			      targetDocHandler,
			      status,
			      roleHierarchy,
			      groupHierarchy,
			      context );
 
    // collect decisions from the matched ACLs
    DecisionList decision_list = new DecisionList( accessReq );
    // One candidate decision per matched ACL, carrying its precedence, its permission and
    // provisional actions for the requested action, and the ACL id when that id is non-empty.
    for( int i = 0; i < aclList.size(); i++ ){
      Acl acl = aclList.elementAt( i );
      Action action = acl.getAction( accessReq.getAction().getName() );
      decision = new Decision();
      decision.setTargetNode( query );
      decision.setPrecedenceValue( acl.getPrecedenceValue() );
      decision.setPermission( action.getPermission() );
      decision.setProvisionalActions( action.getProvisionalActions() );
      if( acl.getID() != null && ! acl.getID().equals( "" ) ){
	decision.setOriginatingAcl( acl.getID() );
      }
      decision_list.addElement( decision );
    }

    // conflict resolution along ancestor-descendant-self link

    String ugp = policy.getProperty().getPolicyDefinition( requestedAction ).getPropagationPolicyAlongOH( "upward", "grant" );
    String udp = policy.getProperty().getPolicyDefinition( requestedAction ).getPropagationPolicyAlongOH( "upward", "deny" );

    String dgp = policy.getProperty().getPolicyDefinition( requestedAction ).getPropagationPolicyAlongOH( "downward", "grant" );
    String ddp = policy.getProperty().getPolicyDefinition( requestedAction ).getPropagationPolicyAlongOH( "downward", "deny" );

    // downward
    if( dgp.equals( "override" ) || dgp.equals( "no_override" ) 
	|| ddp.equals( "override" ) || ddp.equals( "no_override" ) ){
      // Runs only when downward grant or deny propagation is override or no_override. The parent's
      // decision is computed recursively unless the parent is the document or still in progress,
      // and its permission picks which setting applies. Override replaces this node's ACL
      // decisions with a copy of the parent's, no_override uses that copy only when the node
      // matched no ACL, and precedence leaves them.
      Node parent;
      if( query.getNodeType() == Node.ATTRIBUTE_NODE ){
	// In DOM an attribute has no parent node, so its owner element serves as its parent.
	parent = ((Attr)query).getOwnerElement();
      }
      else{
	parent = query.getParentNode();
      }

      if( parent.getNodeType() != Node.DOCUMENT_NODE && m_Evaluating.get( parent ) == null ){	
	decision = basic_evaluation( accessReq,
					   parent,
					   targetDocHandler,
					   policy,
					   status,
					   roleHierarchy,
					   groupHierarchy,
					   context );
	String pn = null;
	if( decision.getPermission().equals( "grant" ) ){
	  pn = dgp;
	}
	else if ( decision.getPermission().equals( "deny" ) ) {
	  pn = ddp;
	}
	
	if( pn.equals( "override" ) ){
	  decision_list.removeAllElements();
	  // Cloned and retargeted so the cached parent decision keeps its own target node.
	  decision = decision.cloneDecision();
	  decision.setTargetNode( query );
	  decision_list.addElement( decision );
	}
	else if( pn.equals( "no_override" ) ){
	  if( decision_list.size() == 0 ){
	    decision = decision.cloneDecision();
	    decision.setTargetNode( query );
	    decision_list.addElement( decision );
	  }
	}
	else if( pn.equals( "precedence" ) ){
	  // do nothing
	}
      }
    }

    // upward
    if( ugp.equals( "override" ) || ugp.equals( "no_override" ) 
	|| udp.equals( "override" ) || udp.equals( "no_override" ) ){
      // Gathers copies of each child element's and each non-namespace attribute's decision,
      // retargeted to this node; nodes still in progress are skipped.
      DecisionList temp_decision_list = new DecisionList( accessReq );
      NodeList nodeList = query.getChildNodes();
      int child_size = nodeList.getLength();
      NamedNodeMap map = null;
      int attr_size = 0;
      if( query.getNodeType() == Node.ELEMENT_NODE ){
	map = query.getAttributes();	
	attr_size = map.getLength();
      }
	  
      for( int i = 0; i < child_size; i++ ){
	if( nodeList.item(i).getNodeType() == Node.ELEMENT_NODE && m_Evaluating.get( nodeList.item(i) ) == null ){
	  decision = basic_evaluation( accessReq,
				       nodeList.item(i),
				       targetDocHandler,
				       policy,
				       status,
				       roleHierarchy,
				       groupHierarchy,
				       context );		
	  decision = decision.cloneDecision();
	  decision.setTargetNode( query );
	  temp_decision_list.addElement( decision );
	}
      }
      if( query.getNodeType() == Node.ELEMENT_NODE ){
	for( int i = 0; i < attr_size; i++ ){       
	  Attr attr = (Attr)map.item(i);
		    if( attr.getName().startsWith( "xmlns:" ) || attr.getName().equals( "xmlns" ) || m_Evaluating.get( attr ) != null )
	      continue;

	  decision = basic_evaluation( accessReq,
				     attr,
				     targetDocHandler,
				     policy,
				     status,
				     roleHierarchy,
				     groupHierarchy,
				     context );
	  decision = decision.cloneDecision();
	  decision.setTargetNode( query );
	  temp_decision_list.addElement( decision );
	}
      }

	  // if upward is no, decisions in the temp_decision_list are ignored.
      for( int i = 0; i < temp_decision_list.size(); i++ ){
	decision = temp_decision_list.elementAt( i );
	if( policy.getProperty().getPolicyDefinition( requestedAction ).getPropagationPolicyAlongOH( "upward", decision.getPermission() ).equals( "no" ) ){
	  temp_decision_list.removeElement( decision );
	  // Step back after a removal so the decision shifted into this slot is checked too.
	  i -= 1;
	}
      }
	  
	  // Or, if upward is no_override, decisions in the temp_decision_list are ignored.
      boolean or = false;
      boolean nor = false;
      // When the node has its own decisions, only child decisions whose upward setting is override
      // survive, and any survivor sets or so they replace the node's own.
      if( decision_list.size() != 0 ){
	    for( int i = 0; i < temp_decision_list.size(); i++ ){
	      decision = temp_decision_list.elementAt( i );
	      if( policy.getProperty().getPolicyDefinition( requestedAction ).getPropagationPolicyAlongOH( "upward", decision.getPermission() ).equals( "no_override" ) ){
		temp_decision_list.removeElement( decision );
		i -= 1;
	      }
	    }
	    if( temp_decision_list.size() != 0 ){
	      or = true;
	    }
      }
      else{
	// When the node has none, a mix of override and no_override child decisions keeps only the
	// override ones.
	for( int i = 0; i < temp_decision_list.size(); i++ ){
	  decision = temp_decision_list.elementAt( i );
	  if( policy.getProperty().getPolicyDefinition( requestedAction ).getPropagationPolicyAlongOH( "upward", decision.getPermission() ).equals( "override" ) ){
	    or = true;
	  }
	  if( policy.getProperty().getPolicyDefinition( requestedAction ).getPropagationPolicyAlongOH( "upward", decision.getPermission() ).equals( "no_override" ) ){
	    nor = true;
	  }
	}
	if( or && nor ){
	  for( int i = 0; i < temp_decision_list.size(); i++ ){
	      decision = temp_decision_list.elementAt( i );
	      if( policy.getProperty().getPolicyDefinition( requestedAction ).getPropagationPolicyAlongOH( "upward", decision.getPermission() ).equals( "no_override" ) ){
		temp_decision_list.removeElement( decision );
		i -= 1;
	      }
	  }
	  nor = false;
	}
      }

      // If or is set, the children's decisions replace the node's own; otherwise they are used
      // only when the node has none. Example: a node with an ACL deny and a child granted with
      // upward grant "override" ends with a grant copy, but with "no_override" it keeps the deny.
      if( temp_decision_list.size() != 0 ){
	if( or ){
	  decision_list.removeAllElements();
	  for( int i = 0; i < temp_decision_list.size(); i++ ){
	    decision = temp_decision_list.elementAt( i );
	    decision = decision.cloneDecision();
	    decision.setTargetNode( query );
	    decision_list.addElement( decision );
	  }
        }
        else{
	  if( decision_list.size() == 0 ){
	    for( int i = 0; i < temp_decision_list.size(); i++ ){
	      decision = temp_decision_list.elementAt( i );
	      decision = decision.cloneDecision();
	      decision.setTargetNode( query );
	      decision_list.addElement( decision );
	    }
	  }
	}
      }
    }

    // Conflict resolution can empty the list, as "ntp" does, so the default check follows it.
    if( decision_list.size() > 0 ){
      decision_list.resolve_conflict( policy );	  
    }

    // With no decision left, the action's default policy applies: "error" and "none" throw, and
    // any other value becomes the permission of a decision flagged as a default.
    if( decision_list.size() == 0 ){
      String dp = policy.getProperty().getPolicyDefinition( accessReq.getAction().getName() ).getDefaultPolicy();
      if( dp.equals( "error" ) ){
	throw new XaclException( XaclException.DEFAULT_POLICY_ERROR, null );
      }
      else if( dp.equals( "none" ) ){
	throw new XaclException( XaclException.DEFAULT_POLICY_NONE, null );
      }
      decision = new Decision();
      decision.setIsDefaultPolicyApplied( true );
      decision.setTargetNode( query );
      decision.setPermission( dp );

      m_Pool.put( query, decision );
      m_Evaluating.remove( query );
      return decision;
    }
    else{
      // The first remaining decision is the node's result; a clone of it is cached, and the node
      // leaves the in-progress set.
      decision = decision_list.elementAt( 0 );
      decision = decision.cloneDecision();
      m_Pool.put( query, decision );
      m_Evaluating.remove( query );
      return decision;
    }
  }


  /**
   * Maps the root to the path Util.makeXPath gives it and, for an element root, maps each
   * non-namespace attribute and descendant element to a path built from that.
   */
  private Hashtable createNode2XPathTable( Node root )
  {
    m_Node2XPathTable.clear();
    String xpath = Util.makeXPath( root );
    m_Node2XPathTable.put( root, xpath );

    if( root.getNodeType() == Node.ELEMENT_NODE ){
      createXPathTableForSubTree( (Element)root, xpath, m_Node2XPathTable );
    }
    return m_Node2XPathTable;
  }

    /**
     * Attributes get xpath + "/@" + name; child elements get positional paths shared with their
     * same-named siblings, and each child's subtree is filled in recursively.
     */
    private static void createXPathTableForSubTree( Element elem, String xpath, Hashtable ht )
  {
    // process its attributes
    NamedNodeMap map = elem.getAttributes();
    int attr_size = map.getLength();
    for( int i = 0; i < attr_size; i++ ){
      Attr attr = (Attr)map.item(i);
      if( attr.getName().startsWith( "xmlns:" ) || attr.getName().equals( "xmlns" ) )
	continue;
      String attr_xpath = xpath + "/@" + attr.getName();
      ht.put( attr, attr_xpath );
    }

    // process its child elements
    NodeList nl1 = elem.getChildNodes();
    int nl1_size = nl1.getLength();
    for( int i = 0; i < nl1_size; i++ ){
      if( nl1.item(i).getNodeType() == Node.ELEMENT_NODE ){
	String tag = Util.removePrefix( ((Element)(nl1.item(i))).getTagName() );
	String nsURI = nl1.item(i).getNamespaceURI();
	// A child already in the table was numbered with an earlier same-named sibling, so it is not
	// processed again.
	if( ht.get( nl1.item(i) ) == null ){
	  // process only for a first occurance elements
	  NodeList nl2;
	  if( nsURI == null || nsURI.equals( "" ) ){ 
	    nl2 = elem.getElementsByTagName( tag );
	  }
	  else{
	    nl2 = elem.getElementsByTagNameNS( nsURI, tag );
	  }
	  int nl2_size = nl2.getLength();
	  // getElementsByTagName also finds deeper descendants; only direct children are kept and counted.
	  int siblings = 0, index = 0;
	  for( int j = 0; j < nl2_size; j++ ){
	    if( nl2.item(j).getParentNode() == elem ) siblings++;
	  }
	  for( int j = 0; j < nl2_size; j++ ){
	    if( nl2.item(j).getParentNode() == elem ){
	      index++;
	      String child_xpath;
	      if( nsURI == null || nsURI.equals( "" ) ){
		child_xpath = xpath + "/" + tag;
	      }
	      else{
		child_xpath = xpath + "/*" + "[" + "local-name()=\"" + tag + "\"][" + "namespace-uri()=\"" + nsURI + "\"]";
	      }
	      // Example: under "/a", two item children give "/a/item[1]" and "/a/item[2]", while a
	      // single item child gives "/a/item".
	      if( siblings > 1 ){
		child_xpath += "[" + index + "]";
	      }
	      ht.put( nl2.item(j), child_xpath );
	      createXPathTableForSubTree( (Element)(nl2.item(j)), 
					  child_xpath, 
					  ht );
	    }
	  }
	}
      }
    }
  }
}
