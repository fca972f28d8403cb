/*
 * Turns a type format such as varchar(%s) into a case-insensitive regular expression whose %s and
 * %p markers become digit groups, then uses it to rewrite type strings that match. compilePattern
 * builds the expression together with a map from marker to group number, and TypeMappingPattern
 * keeps the compiled Pattern, the default output and the cases. process removes whitespace from
 * the input, matches it, and picks the first case whose limits admit the captured size and
 * precision, or else the default output. The shared INSTANCE has no instance fields.
 */
package com.garnolor.core.sql.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TypeMappingPatternCompiler {

	public static final TypeMappingPatternCompiler INSTANCE = new TypeMappingPatternCompiler();

	private static final String VAR_PREFIX = "\\%";
	private static final String KEY_SIZE = "s";
	private static final String KEY_PRECISION = "p";
	
	
	private static Map<String, String> replacementMap = new HashMap<String, String>();
	
	static {
		replacementMap.put(KEY_SIZE, "[0-9]+");
		replacementMap.put(KEY_PRECISION, "[0-9]+");
	}
	
	private TypeMappingPatternCompiler() {
	}

	public TypeMappingPattern compilePattern(String inputFormat, String outputFormat, DbModuleBean.Case[] cases) {
		
		Map<String, Integer> paramMap = new HashMap<String, Integer>();
		String regex = compileInputFormat(inputFormat, paramMap);
		
		return new TypeMappingPattern(regex, outputFormat, cases, paramMap);
	}

	/**
	 * For example, varchar(%s) is quoted to \Qvarchar(%s)\E, and %s is then swapped for
	 * \E([0-9]+)\Q, giving \Qvarchar(\E([0-9]+)\Q)\E. Only the first occurrence of each marker
	 * becomes a group; a second %s stays literal text.
	 */
	private String compileInputFormat(String input, Map<String, Integer> parameterMap) {
		// Prepare format for pattern
		input = Pattern.quote(input); // quote string
		// Positions come from the partly rewritten string, but inserting text only moves later
		// markers further right, so their relative order still matches the original.
		Map<Integer, String> keysByPosition = new TreeMap<Integer, String>(); // use TreeMap to keep elements sorted
		for(Map.Entry<String, String> entry : replacementMap.entrySet()) {
			String ptn = VAR_PREFIX + entry.getKey(); // prefix replacement key and make it working as pattern
			Matcher m = Pattern.compile(ptn).matcher(input); // create matcher
			if (m.find()) { // if our variable appeared in main pattern string
				int pos = m.start(); // remember position, we will put our group replacement here
				keysByPosition.put(pos, entry.getKey()); // store pair [position, key] in map
				input = m.replaceFirst("\\\\E(" + entry.getValue() + ")\\\\Q"); // replace value occurence by regular expression
			}
		}
		
		// Groups are numbered by position, so numeric(%p,%s) maps p to 1 and s to 2.
		int position = 1;
		for(Map.Entry<Integer, String> entry : keysByPosition.entrySet()) {
			parameterMap.put(entry.getValue(), position);
			position++;
		}
		
		return input;
	}
	
	public static class TypeMappingPattern {
		
		private Pattern pattern;
		private String outputFormat;
		private DbModuleBean.Case[] cases;
		/**
		 * A value of -1 means the format had no such marker. Otherwise the index is the group
		 * number minus one, because process stores group 1 at array index 0.
		 */
		int sizeParamIndex = -1;
		int precParamIndex = -1;
		
		private TypeMappingPattern(String regexPattern, String outputFormat, DbModuleBean.Case[] cases, Map<String, Integer> paramMap) {
			// Only the compiled expression ignores case. Markers in the format are found
			// case-sensitively, so %S is not a marker.
			this.pattern = Pattern.compile(regexPattern, Pattern.CASE_INSENSITIVE);
			this.outputFormat = outputFormat;
			this.cases = cases;
			initParamIndexes(paramMap);
		}
		
		private void initParamIndexes(Map<String, Integer> paramMap) {
			Integer group = paramMap.get(KEY_SIZE);
			if (group != null) {
				this.sizeParamIndex = group - 1;
			}
			
			group = paramMap.get(KEY_PRECISION);
			if (group != null) {
				this.precParamIndex = group - 1;
			}
		}
		
		/**
		 * Normalize string by removing all spaces in it.
		 */
		private String normalize(String input) {
			// The input loses all whitespace but the format does not, so a format that contains
			// spaces can never match.
			return input.replaceAll("\\s*", "");
		}
		
		/**
		 * A NO_VALUE current value, which comes from a format without that marker, passes any
		 * limit of 0 or more because -1 is below it.
		 */
		private boolean isApplicable(DbModuleBean.Case ccase, int curSize, int curPrecision) {

			int maxPrecision = ccase.getMaxPrecision();
			int maxSize = ccase.getMaxSize();
			
			if (maxPrecision != DbModuleBean.NO_VALUE) {
				if (curPrecision > maxPrecision) return false;
			}
			
			if (maxSize != DbModuleBean.NO_VALUE) {
				if (curSize > maxSize) return false;
			}
			
			// Ok, case is applicable
			return true;
		}
		
		/**
		 * Cases are tried in array order and the first applicable one wins. For example, with
		 * cases [maxSize 255 -> varchar($1)] and default text, size 20 gives varchar($1) and size
		 * 300 falls back to text. A captured number too large for an int makes parseInt throw
		 * NumberFormatException.
		 */
		private String findOutputCase(String[] values) {
			if (cases != null && cases.length > 0) {
				// We have at least one case
				
				for(int i=0; i<cases.length; i++) {
					
					int precision = (precParamIndex >= 0) ? Integer.parseInt(values[precParamIndex]) : DbModuleBean.NO_VALUE;
					int size = (sizeParamIndex >= 0) ? Integer.parseInt(values[sizeParamIndex]) : DbModuleBean.NO_VALUE;
					
					if (isApplicable(cases[i], size, precision))
						return cases[i].getTargetType();
				}
				
			}
			
			return outputFormat;
		}
		
		/**
		 * Returns null unless the whole normalized string matches. Because the match covers the
		 * whole string, replaceAll returns only the chosen output, with $1 and $2 expanded to the
		 * captured groups; a literal $ or backslash in an output therefore has to be escaped.
		 */
		public String process(String inputString) {
			Matcher m = pattern.matcher(normalize(inputString));
			
			List<String> params = new ArrayList<String>();
			if (m.matches()) {
				
				// Gather parameters
				for (int i=1; i<=m.groupCount(); i++)
					params.add(m.group(i));
				
				String[] oPars = params.toArray(new String[params.size()]); // output parameters
				
				String output = findOutputCase(oPars);
				
				return m.replaceAll(output);
			}
			
			
			return null;
		}
		
	}
	

}
