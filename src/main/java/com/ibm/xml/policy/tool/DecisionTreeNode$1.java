package com.ibm.xml.policy.tool;

 class DecisionTreeNode$1{}
