package de.garrinor.db;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;

import lombok.Getter;

/**
 * A query result: the column names and one JSON array of values per row.
 */
@Getter
public class DbDataSet {

	private final List<String> header = new ArrayList<>();
	private final List<JSONArray> data = new ArrayList<>();
}
