/*
 * Name-based hierarchy queries: ancestor test, ancestor list, descendant list.
 */
package com.ibm.xml.policy.xacl;

public interface Hierarchy {

  public boolean isAncestorOrEqual(String ancestor_node, String node);
  public String[] getAncestors(String node);
  public String[] getDescendants(String node);
}
