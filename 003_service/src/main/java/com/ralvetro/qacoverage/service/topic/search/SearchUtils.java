/*
 * Turns a text search query into groups of typed field conditions. parseQuery splits the query on
 * " OR " into groups and each group on " AND " into conditions. It reads each condition's quoted
 * field, bracketed type, operator and value, and asks isOperatorValid whether that type allows
 * that operator. Any malformed condition throws an Exception with the message "Invalid Query".
 */
package com.ralvetro.qacoverage.service.topic.search;

import com.ralvetro.qacoverage.service.topic.search.dto.ContainsOperatorFieldTypes;
import com.ralvetro.qacoverage.service.topic.search.dto.EqualOperatorFieldTypes;
import com.ralvetro.qacoverage.service.topic.search.dto.InOperatorFieldTypes;
import com.ralvetro.qacoverage.service.topic.search.dto.SearchOperators;
import com.ralvetro.qacoverage.service.topic.search.dto.SearchQueryObject;
import com.ralvetro.qacoverage.service.topic.search.dto.SearchQueryOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SearchUtils {

	// Leading quoted field name with its type in brackets, e.g. "name[TYPE]" followed by a space
	private static final Pattern fieldNameFieldType = Pattern.compile("(\"[^#+\"\\,\\]\\[&?=/)(]+\\[[A-Z_]*\\]\" )");

	/**
	 * Returns one SearchQueryOperation per OR group, in query order. A blank query yields one
	 * empty condition, which fails the pattern and throws.
	 */
	public static List<SearchQueryOperation> parseQuery(String query) throws Exception {
		
		List<SearchQueryOperation> returnedData = new ArrayList<SearchQueryOperation>();
		List<String> orChunks = Arrays.asList(query.split(" OR "));
		
		for(String orChunk: orChunks) {
			
			SearchQueryOperation criterias = new SearchQueryOperation();
			
			List<String> andChunks = Arrays.asList(orChunk.split(" AND "));
			for(String operation: andChunks) {
				
				operation = operation.trim();
				Matcher matchedString = fieldNameFieldType.matcher(operation);
				// lookingAt anchors the match at the start but allows more text after it, so group
				// 0 is the quoted name, the type and the trailing space.
				String fieldNameAndType = matchedString.lookingAt() ? matchedString.group(0) : null;
				
				if(!isNullOrEmpty(fieldNameAndType)) {
					String operatorAndOptions = operation.substring(fieldNameAndType.length()).trim();
					
					// With no space after the operator, indexOf gives -1 and substring throws
					// StringIndexOutOfBoundsException.
					String operator = operatorAndOptions.substring(0,operatorAndOptions.indexOf(" ")).trim();
					if(isNullOrEmpty(operator)) {
						throw new Exception("Invalid Query");
					}
					String options = operatorAndOptions.substring(operator.length()).trim();
					if(isNullOrEmpty(options)) {
						throw new Exception("Invalid Query");
					}

					// Indexes taken from operation line up with fieldNameAndType because the match
					// starts at index 0. For "Status[STATUS_LIST]" IN ("Open", "Done") this gives
					// field Status, type STATUS_LIST, operator IN and options ("Open", "Done").
					String fieldName = fieldNameAndType.substring(1, operation.indexOf('['));
					if(isNullOrEmpty(fieldName)) {
						throw new Exception("Invalid Query");
					}
					String fieldType = fieldNameAndType.substring(operation.indexOf('[') + 1, operation.indexOf(']'));
					
					if(!isNullOrEmpty(fieldName) && !isNullOrEmpty(options)) {
						if(isOperatorValid(fieldType, operator, options)) {
							List<String> possibleOptions;
							if(operator.equals(SearchOperators.IN.toString())) {
								// Strips the parentheses, splits on commas and removes each
								// value's outer quotes, so ("Open", "Done") becomes Open and Done;
								// a comma inside a value also splits it.
								possibleOptions = Arrays.asList(options.substring(1, options.length()-1).split(","));
								possibleOptions = possibleOptions.stream().map(String::trim).map(el -> el.substring(1, el.length()-1)).collect(Collectors.toList());
							} else {
								possibleOptions = new ArrayList<String>();
								// = and CONTAINS keep one value with its first and last characters
								// removed, so "Open" becomes Open.
								possibleOptions.add(options.substring(1, options.length()-1));
							}
							
			                criterias.add(new SearchQueryObject(fieldName, fieldType, operator, possibleOptions));
						} else {
							throw new Exception("Invalid Query");
						}
					} else {
						throw new Exception("Invalid Query");
					}
				} else {
					throw new Exception("Invalid Query");
				}
			};
			returnedData.add(criterias);
		};
		return returnedData;
	}

	/**
	 * Picks the allowed types by the operator's token, not its enum name. = rejects options
	 * starting with ( or ending with ), IN requires both, CONTAINS checks only the type, and any
	 * other operator fails.
	 */
	private static boolean isOperatorValid(String fieldType, String operator, String options) {
	    if(operator.equals(SearchOperators.EQUAL.toString())) {
			List<String> equalFieldTypeList = Stream.of(EqualOperatorFieldTypes.values())
				      .map(EqualOperatorFieldTypes::name).collect(Collectors.toList());
			if(!equalFieldTypeList.contains(fieldType) || options.startsWith("(") || options.endsWith(")")) {
				return false;
			}
	    } else if(operator.equals(SearchOperators.CONTAINS.toString())) {
			List<String> containsFieldTypeList = Stream.of(ContainsOperatorFieldTypes.values())
				      .map(ContainsOperatorFieldTypes::name).collect(Collectors.toList());
			if(!containsFieldTypeList.contains(fieldType)) {
				return false;
			}
	    } else if(operator.equals(SearchOperators.IN.toString())) {
			List<String> inFieldTypeList = Stream.of(InOperatorFieldTypes.values())
				      .map(InOperatorFieldTypes::name).collect(Collectors.toList());
			if(!inFieldTypeList.contains(fieldType) || !options.startsWith("(") || !options.endsWith(")")) {
				return false;
			}
	    } else {
	    	return false;
	    }
		return true;
	}
	private static boolean isNullOrEmpty(String str) {
		return str == null || str.isEmpty();
	}

}
