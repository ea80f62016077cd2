package com.ibm.xml.policy.xacl;

import java.util.Vector;

/**
* acl container
*/

class AclList
{
	//**************************** fields ****************************
	private final Vector m_AclList;
	/**
	 * Starting at Short.MIN_VALUE lets the first acl always be accepted, either by equality or by
	 * being higher.
	 */
	private short m_HighestPrecedenceValue;

	//**************************** constructor ****************************

	/** constructor */
	AclList()
	{
		m_AclList = new Vector();
		m_HighestPrecedenceValue = Short.MIN_VALUE;
	}

	//**************************** methods ****************************

	/** add an element to the vector */
	void addElement(Acl acl)
	{
		short pv = acl.getPrecedenceValue();

		// Keeps only the acls sharing the highest precedence seen so far; a higher value clears
		// the list. Adding precedences 3, 5, 5, 2 leaves the two acls with 5.
		if (pv == m_HighestPrecedenceValue)
			m_AclList.addElement(acl);
		else if (pv < m_HighestPrecedenceValue)
			// do nothing
			return;
		else if (pv > m_HighestPrecedenceValue)
		{
			m_AclList.removeAllElements();
			m_HighestPrecedenceValue = pv;
			m_AclList.addElement(acl);
		}
	}

	/** return the number of elements in the vector */
	public int size() {
		return m_AclList.size();
	}

	/* return the i-th element in the vector */
	public Acl getAcl(int i) {
		return (Acl)m_AclList.elementAt(i);
	}

	/** return the i-th element in the vector */
	Acl elementAt(int i)
	{
		return (Acl)m_AclList.elementAt(i);
	}

	/** remove all the elements in the vector */
	void removeAllElements()
	{
		m_AclList.removeAllElements();
		// Reset together with the list so the next acl is accepted whatever its precedence.
		m_HighestPrecedenceValue = Short.MIN_VALUE;
	}

	/** for debugging */
	String debug()
	{
		String s = "";
		for (int i=0; i<size(); i++)
			s += elementAt(i).toString()+
			"\n";
		return s;
	}
}
