package com.velledex.common.config;

import crawl.AsdkAgentKtImpl;
import crawl.Sequence;

import app.cache.BodyBuffer;
import app.headers.ConnectionCallback;

import com.velledex.apache.commons.StringUtils;
import com.velledex.common.config.WriteRequestConfig.ParsedRequestValue;
import com.velledex.utilities.exceptions.NotFoundException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableParserConfig implements MoboConfigBase {
	private static final long serialVersionUID = 6271807399273149521L;
	
	private static final String DELIM = "%%";
	
	private ParsedRequestValue[] vars;
	private Sequence[] sequences;
	private boolean broadcastSync = true;
	
	/**
	 * Each definition is parsed against the same url, callback and timestamp. Only String results
	 * are kept; a BodyBuffer result is released at once and dropped. A definition that throws
	 * NotFoundException is left out of the map, so the map may be empty but never holds a null key
	 * from a missing value.
	 */
	public static Map<String, String> extractStringVariableValues(Iterable<ParsedRequestValue> definitions, String url, ConnectionCallback connectionCallback, int timestamp) {
		Map<String, String> rtn = new HashMap<String, String>();
		for (ParsedRequestValue def : definitions) {
			String varName = def.getName();
			try {
				Object valueObject = def.parse(url, connectionCallback, timestamp);
				if (valueObject instanceof String)
					rtn.put(varName, (String) valueObject);
				if (valueObject instanceof BodyBuffer)
					((BodyBuffer) valueObject).release();
					
			} catch (NotFoundException e) {
				// We can ignore this.
			}
			
		}
		// Callers get a read-only view, so the substitution map cannot be changed while sequences
		// are being built.
		return Collections.unmodifiableMap(rtn);
	}
	
	public static String replaceVars(String inputString, Map<String, String> varMap) throws NotFoundException {
		// Both the template and each value pass through StringUtils.defaultString before substitution, so every
		// placeholder and value sees the same treatment.
		inputString = StringUtils.defaultString(inputString);
		for (Entry<String, String> varEntry : varMap.entrySet()) {
			String varId = varEntry.getKey();
			String varVal = StringUtils.defaultString(varEntry.getValue());
			// The variable name is quoted, so names with regex metacharacters match their literal
			// text. The value is quoted so '$'
			// and '\' in it are inserted literally.
			inputString = inputString.replaceAll(Pattern.quote(DELIM + varId + DELIM), Matcher.quoteReplacement(varVal));
		}
		// See if inputString still has variable templates
		Pattern varPattern = Pattern.compile(".*" + DELIM + "(.*)" + DELIM + ".*");
		// matches() needs two "%%" in the result; text with a single leftover "%%" passes this
		// check.
		final Matcher m = varPattern.matcher(inputString);
		if (m.matches()) {
			throw new NotFoundException("Defined variable not assigned a value: " + m.group(1));
		}
		return inputString;
	}
	
	public Sequence[] getSequences() {
		return sequences;
	}
	
	public ParsedRequestValue[] getVars() {
		return vars;
	}
	
	public boolean isBroadcastSync() {
		return broadcastSync;
	}
	
	/**
	 * Convenience overload that wraps the raw request parts in a ConnectionCallback; note it
	 * passes requestUri as the text the variables are parsed from.
	 */
	public List<Sequence> parseSequences(String requestUrl, String requestUri, String requestMethod, byte[] body, int timestamp) throws ParseException {
		return parseSequences(requestUri, new ConnectionCallback(requestUrl, requestUri, requestMethod, body), timestamp);
	}
	
	public void setBroadcastSync(boolean broadcastSync) {
		this.broadcastSync = broadcastSync;
	}
	
	public void setSequences(Sequence[] sequences) {
		this.sequences = sequences;
	}
	
	public void setVars(ParsedRequestValue[] vars) {
		// The array is copied, so later changes to the caller's array do not reach this config. A
		// null argument throws here.
		this.vars = vars.clone();
	}
	
	@Override
	public void validate() throws IllegalArgumentException {
		if (vars != null) {
			for (ParsedRequestValue value : vars)
				value.validate();
		}
	}
	
	/**
	 * Returns one new Sequence per input sequence whose startUrl could be fully substituted; input
	 * sequences are never modified. With no vars, no sequences, or no extractable values the
	 * result is an empty list.
	 */
	public List<Sequence> parseSequences(String requestBody, ConnectionCallback connectionCallback, int timestamp) throws ParseException {
		if (vars == null || sequences == null)
			return new ArrayList<Sequence>(0);
		List<Sequence> rtn = new ArrayList<Sequence>(vars.length);
		// First, extract variable definitions from the request:
		Map<String, String> varMap = extractStringVariableValues(Arrays.asList(vars), requestBody, connectionCallback, timestamp);
		if (varMap.size() < 1) {
			System.err.println("No variable definitions extractable from request.");
			return new ArrayList<Sequence>(0);
		}
		// varMap must have at least one value now. Iterate through sequence
		// definitions and replace URLs and Actions' selectors and values with
		// defined variables.
		for (Sequence sequence : sequences) {
			// A null startUrl is treated like a blank one and the sequence is skipped.
			String seqUrl = StringUtils.defaultString(sequence.getStartUrl()).trim();
			if (StringUtils.isBlank(seqUrl)) {
				System.err.println("A sequence was specified with no startUrl.");
				continue;
			}
			{
				try {
					seqUrl = replaceVars(seqUrl, varMap);
				} catch (NotFoundException e) {
					System.err.println("startUrl variable template not completely substituted: " + seqUrl);
					// If there are any remaining template variables, we cannot
					// fire off this sequence. Skip to the next one.
					continue;
				}
				// replaceVars only rejects text with two "%%"; this catches a single leftover "%%"
				// and aborts the whole call, not just this sequence.
				int startTemplateVar = seqUrl.indexOf(DELIM);
				if (startTemplateVar != -1)
					throw new ParseException(seqUrl, startTemplateVar);
			}
			// If we make it here, then startUrl has been parsed and should be
			// reliably URL-able.
			AsdkAgentKtImpl[] actions = sequence.getActions();
			if (actions == null)
				actions = new AsdkAgentKtImpl[0];
			List<AsdkAgentKtImpl> actionList = new ArrayList<AsdkAgentKtImpl>(actions.length);
			// Each action is copied with substituted selector and value; an action whose selector
			// or value still holds a template is dropped, and the rest of the sequence is kept.
			for (AsdkAgentKtImpl action : actions) {
				try {
					AsdkAgentKtImpl nAction = new AsdkAgentKtImpl();
					nAction.setSelector(replaceVars(action.getSelector(), varMap));
					nAction.setValue(replaceVars(action.getValue(), varMap));
					nAction.setType(action.getType());
					actionList.add(nAction);
				} catch (NotFoundException e) {
					// Actions with unsubstituted templates are left out.
					System.err.println("Crawl action template not completely substituted: " + e.getMessage());
				}
			}
			// The original actions passed here are replaced by the substituted copies on the next
			// line.
			final Sequence nSequence = new Sequence(seqUrl, sequence.getName(), sequence.getSettings(), sequence.getActions());
			nSequence.setActions(actionList.toArray(new AsdkAgentKtImpl[0]));
			rtn.add(nSequence);
		}
		return rtn;
	}
}
