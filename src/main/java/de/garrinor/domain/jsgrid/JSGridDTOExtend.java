package de.garrinor.domain.jsgrid;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A jsGrid page that also names its fields (columns).
 */
@Getter
@Setter
public class JSGridDTOExtend<T> extends JSGridDTO<T> {

	private List<String> fields = new ArrayList<>();
}
