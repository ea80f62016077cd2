/*
 * Immutable key of target, role, group and action. Equality compares all four strings, and the
 * hash is that of their concatenation, so equal tuples hash alike.
 */
package com.ibm.xml.policy.xacl;

class KeyTuple {

  final String m_Target;
  final String m_Role;
  final String m_Group;
  final String m_Action;

  KeyTuple(String target, String role, String group, String action) {
    m_Target = target;
    m_Role = role;
    m_Group = group;
    m_Action = action;
  }
  
  public boolean equals(Object obj) {
    if (obj instanceof KeyTuple) {
      final KeyTuple tuple = (KeyTuple)obj;
      if (!m_Target.equals(tuple.m_Target)) {
	return false;
      }
      if (!m_Role.equals(tuple.m_Role)) {
	return false;
      }
      if (!m_Group.equals(tuple.m_Group)) {
	return false;
      }
      if(!m_Action.equals(tuple.m_Action)) {
	return false;
      }
      return true;
    }
    return false;
  }

  /**
   * The concatenation has no separators, so ("ab","c",...) and ("a","bc",...) share a hash; equals
   * still tells them apart.
   */
  public int hashCode() {
    return (
            (new StringBuffer()).append(m_Target).append(m_Role).append(
                    m_Group).append(m_Action)).toString().hashCode();
  }
  
  public String toString() {
    return
      "(" + m_Target + ", "
	  + m_Role + ", "
	  + m_Group + ", "
	  + m_Action + ")";
  }
}
