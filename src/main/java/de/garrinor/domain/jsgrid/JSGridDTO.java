package de.garrinor.domain.jsgrid;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The page of data that a jsGrid loads: the items and their total count.
 */
@Getter
@Setter
public class JSGridDTO<T> {

	private long itemsCount;
	private List<T> data = new ArrayList<>();
}
