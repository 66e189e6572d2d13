/*
 * ArrayList copy of a query result that also carries the total row count read by
 * MaxRowCountInterceptor, which PagingHelper uses as the page total.
 */
package de.garrinor.persistence.repositories.mybatis;

import java.util.ArrayList;
import java.util.Collection;

public class MaxRowCountArrayList<E> extends ArrayList<E> {
    
    private static final long serialVersionUID = 1977252293844469037L;
    
    private int maxRowCount;
    
    public MaxRowCountArrayList(Collection<? extends E> c, int maxRowCount) {
	super(c);
	
	this.maxRowCount = maxRowCount;
    }
    
    public int getMaxRowCount() {
	return this.maxRowCount;
    }
    
}
