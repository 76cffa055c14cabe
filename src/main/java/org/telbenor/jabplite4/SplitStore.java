/*
 * A raw Vector of Split objects, with typed add, replace, get and delete by index.
 */
package org.telbenor.jabplite4;

import java.util.Vector;

public class SplitStore extends Vector{
	
	void addSplit(Split s){
		addElement(s);
	}
	
	void setSplit(Split s, int i){
		setElementAt(s, i);
	}
	
	Split getSplit(int i){
		return (Split) elementAt(i);
	}
	
	void deleteSplit(int i){
		removeElementAt(i);
	}
	
}
