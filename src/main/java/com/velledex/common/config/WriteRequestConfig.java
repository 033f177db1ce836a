/*
 * Holds the configuration for write requests. The top class groups optional request, submit,
 * pending and refresh sections, and the nested static classes describe each part.
 * ParsedRequestValue pulls one value out of a URL, header text or body. DisplayNameConfig and
 * WriteResponseConfig use those values to fill "%%name%%" placeholders. validate() runs from the
 * top class down through every section that is set. PendingConfig.validate also installs a default
 * edit-blocking replacement. Binary parses hand back BodyBuffer objects, and code here releases
 * them when it only needs strings.
 */
package com.velledex.common.config;

import app.cache.BodyBuffer;

import app.headers.ConnectionCallback;
import app.headers.HeaderUtil;
import app.headers.HttpResponse;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.UrlUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adds four optional sections to the request matching inherited from RequestMatcherConfig; each
 * section is validated only when it is set.
 */
public class WriteRequestConfig extends RequestMatcherConfig {
	private static final long serialVersionUID = -8283794644422654092L;
	
	private PendingConfig pending;
	public PendingConfig getPending() {
		return pending;
	}

	private VariableParserConfig refresh;
	public VariableParserConfig getRefresh() {
		return refresh;
	}

	private RequestConfig request;
	public RequestConfig getRequest() {
		return request;
	}

	private SubmitConfig submit;
	public SubmitConfig getSubmit() {
		return submit;
	}
	
	/**
	 * Free-form type string; validate() never checks it.
	 */
	private String type;
	public String getType() {
		return type;
	}	
	public void setPending(PendingConfig pending) {
		this.pending = pending;
	}
	public void setRefresh(VariableParserConfig refresh) {
		this.refresh = refresh;
	}
	public void setRequest(RequestConfig request) {
		this.request = request;
	}
	public void setSubmit(SubmitConfig submit) {
		this.submit = submit;
	}
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * A null section is skipped rather than rejected. The first section that throws stops the
	 * later ones from being checked, in the order request, submit, pending, refresh.
	 */
	@Override
	public void validate() {
		if( request != null ) {
			request.validate();
		}
		
		if( submit != null ) {
			submit.validate();
		}
		
		if( pending != null ) {
			pending.validate();
		}
		
		if( refresh != null ) {
			refresh.validate();
		}
	}

	/**
	 * Settings for the incoming write request: whether several pending items may exist together,
	 * the response to give while one is pending, a parser for request variables, and the values
	 * that identify a request.
	 */
	public static class RequestConfig implements MoboConfigBase {
		private static final long serialVersionUID = -5703493506480629824L;
		
		private boolean multiplePendingAllowed;
		private WriteResponseConfig onPendingResponse;
		private WriteRequestParser requestParser;
		private ParsedRequestValue[] uniqueIdentifiers;
		
		public boolean getMultiplePendingAllowed() {
			return multiplePendingAllowed;
		}

		public WriteResponseConfig getOnPendingResponse() {
			return onPendingResponse;
		}

		public WriteRequestParser getRequestParser() {
			return requestParser;
		}

		/**
		 * Unlike most getters here, a missing array is an error: callers get NotFoundException
		 * instead of null. An empty array is returned as it is.
		 */
		public ParsedRequestValue[] getUniqueIdentifiers() throws NotFoundException {
			if( uniqueIdentifiers == null ) {
				throw new NotFoundException("No unique identifiers defined");
			}
			return uniqueIdentifiers;
		}

		public void setMultiplePendingAllowed(boolean multiplePendingAllowed) {
			this.multiplePendingAllowed = multiplePendingAllowed;
		}

		public void setOnPendingResponse(WriteResponseConfig onPendingResponse) {
			this.onPendingResponse = onPendingResponse;
		}

		public void setRequestParser(WriteRequestParser requestParser) {
			this.requestParser = requestParser;
		}

		public void setUniqueIdentifiers(ParsedRequestValue[] uniqueIdentifiers) {
			this.uniqueIdentifiers = uniqueIdentifiers;
		}

		/**
		 * The uniqueIdentifiers array itself may be null, but each element is dereferenced, so its
		 * entries must be non-null.
		 */
		@Override
		public void validate() throws IllegalArgumentException {
			if( onPendingResponse != null ) {
				onPendingResponse.validate();
			}
			if( requestParser != null ) {
				requestParser.validate();
			}
			if( uniqueIdentifiers != null ) {
				for( ParsedRequestValue val : uniqueIdentifiers ) {
					val.validate();
				}
			}
		}		
	}
	
	/**
	 * Submit-time settings: processors run before and after submission, a response handler, a
	 * named force-overwrite handler and the status used on resubmission.
	 */
	public static class SubmitConfig implements MoboConfigBase {
		private static final long serialVersionUID = 5586877661228095320L;
		
		private String forceOverwriteHandler;
		private PostSubmitProcessingConfig[] postSubmitProcessors;
		private PreSubmitProcessingConfig[] preSubmitProcessors;
		private ResponseHandlerConfig responseHandler;
		private String resubmittedStatus;
		
		public String getForceOverwriteHandler() {
			return forceOverwriteHandler;
		}

		public PostSubmitProcessingConfig[] getPostSubmitProcessors() {
			return postSubmitProcessors;
		}

		public PreSubmitProcessingConfig[] getPreSubmitProcessors() {
			return preSubmitProcessors;
		}

		public ResponseHandlerConfig getResponseHandler() {
			return responseHandler;
		}

		/**
		 * Same contract as getUniqueIdentifiers: an unset status raises NotFoundException rather
		 * than returning null.
		 */
		public String getResubmittedStatus() throws NotFoundException {
			if( resubmittedStatus == null ) {
				throw new NotFoundException("No resubmitted status defined");
			}
			return resubmittedStatus;
		}

		public void setForceOverwriteHandler(String forceOverwriteHandler) {
			this.forceOverwriteHandler = forceOverwriteHandler;
		}

		public void setPostSubmitProcessors(
				PostSubmitProcessingConfig[] postSubmitProcessors) {
			this.postSubmitProcessors = postSubmitProcessors;
		}

		/**
		 * Copies the array, so later changes to the caller's array do not reach this config; the
		 * argument must be non-null. The post-submit setter above keeps the caller's array itself.
		 */
		public void setPreSubmitProcessors(PreSubmitProcessingConfig[] preSubmitProcessors) {
			this.preSubmitProcessors = preSubmitProcessors.clone();
		}

		public void setResponseHandler(ResponseHandlerConfig responseHandler) {
			this.responseHandler = responseHandler;
		}
		
		public void setResubmittedStatus(String resubmittedStatus) {
			this.resubmittedStatus = resubmittedStatus;
		}

		/**
		 * Pre-submit processors are validated first, then post-submit ones, then the response
		 * handler; null arrays and a null handler are skipped.
		 */
		@Override
		public void validate() throws IllegalArgumentException {
			if( preSubmitProcessors != null ) {
				for( PreSubmitProcessingConfig proc : preSubmitProcessors ) {
					proc.validate();
				}
			}
			if( postSubmitProcessors != null ) {
				for( PostSubmitProcessingConfig proc : postSubmitProcessors ) {
					proc.validate();
				}
			}
			if( responseHandler != null ) {
				responseHandler.validate();
			}
		}		
	}
	
	/**
	 * Pending-item behaviour. By default an item can be edited, opened and viewed, while the
	 * original URL and the request cookies are not used.
	 */
	public static class PendingConfig implements MoboConfigBase {
		private static final long serialVersionUID = -8909674819384173939L;
		
		private boolean canEdit = true;
		private boolean useOriginalUrl = false;
		private boolean useRequestCookies = false;
		private boolean canOpen = true;
		private DisplayNameConfig displayName;
		private FormRecreateConfig formRecreate;
		private ReplacementConfig blockEditInjection = null;
		private WriteResponseConfig[] onOpenPendingResponse;
		private boolean isViewable = true;
		
		/**
		 * Before validate() has run on a non-editable item, this still throws, because the default
		 * injection is created only during validation.
		 */
		public ReplacementConfig getBlockEditInjection() throws NotFoundException {
			if( blockEditInjection == null ) {
				throw new NotFoundException("No blockEditInjection configured");
			}
			return blockEditInjection;		
		}
		public DisplayNameConfig getDisplayName() {
			return displayName;
		}
		public FormRecreateConfig getFormRecreate() {
			return formRecreate;
		}
		
		public WriteResponseConfig[] getOnOpenPendingResponse() {
			return onOpenPendingResponse;
		}
		
		public boolean getUseOriginalUrl() {
			return useOriginalUrl;
		}
		
		public boolean getUseRequestCookies() {
			return useRequestCookies;
		}

		public boolean isCanEdit() {
			return canEdit;
		}

		public boolean isCanOpen() {
			return canOpen;
		}
		
		public boolean isViewable() {
			return isViewable;
		}
		
		public void setBlockEditInjection(ReplacementConfig blockEditInjection) {
			this.blockEditInjection = blockEditInjection;
		}
		
		public void setCanEdit(boolean canEdit) {
			this.canEdit = canEdit;
		}
		
		public void setCanOpen(boolean canOpen) {
			this.canOpen = canOpen;
		}
		
		public void setDisplayName(DisplayNameConfig displayName) {
			this.displayName = displayName;
		}
		public void setFormRecreate(FormRecreateConfig formRecreate) {
			this.formRecreate = formRecreate;
		}
		
		/**
		 * Copies the array; a null argument cannot be passed.
		 */
		public void setOnOpenPendingResponse(
				WriteResponseConfig[] onOpenPendingResponse) {
			this.onOpenPendingResponse = onOpenPendingResponse.clone();
		}
		
		public void setUseOriginalUrl(boolean useOriginalUrl) {
			this.useOriginalUrl = useOriginalUrl;
		}
		
		public void setUseRequestCookies(boolean useRequestCookies) {
			this.useRequestCookies = useRequestCookies;
		}

		public void setViewable(boolean isViewable) {
			this.isViewable = isViewable;
		}

		/**
		 * Besides checking children, this may change state: a non-editable item without its own
		 * injection gets one here.
		 */
		@Override
		public void validate() throws IllegalArgumentException {
			if( onOpenPendingResponse != null ) {
				for( WriteResponseConfig config : onOpenPendingResponse ) {
					config.validate();
				}
			}
			
			if( formRecreate != null ) {
				formRecreate.validate();
			}
			if( displayName != null ) {
				displayName.validate();
			}
			// non-editable items without a custom injection get a default script warning the user
			if( canEdit == false && blockEditInjection == null ) {
				// The "(?i)" flag makes the match case-insensitive, so "</BODY>" is replaced too.
				// The replacement writes "</body>" back after the script so the page still closes.
				blockEditInjection = new ReplacementConfig();
				blockEditInjection.setToReplace("(?i)</body>");
				// The script alerts once when the page loads. It also sets the alert as the
				// onclick handler of the element with id ctl00_PageStateActionButton, so pressing
				// that element shows the warning again.
				blockEditInjection.setReplaceWith("<script type=\"text/javascript\">function noEditNotify() { alert(\"NOTE: This particular pending item can be viewed but not re-edited. To re-edit, first delete this pending item and then re-edit from the original.\"); } noEditNotify(); var x = document.getElementById(\"ctl00_PageStateActionButton\"); x.onclick = noEditNotify;</script></body>");
			}
			// Runs after the default is installed, so the built-in pattern is validated as well.
			// The default is stored in the field, so a later validate() keeps it instead of
			// building another.
			if( blockEditInjection != null ) {
				blockEditInjection.validate();
			}
		}		
	}
	
	/**
	 * Selects a DOM target either by match or by destSelector, never both; arg is stored without
	 * checks.
	 */
	public static class DomModeConfig implements MoboConfigBase {
		private static final long serialVersionUID = 2799479499205974503L;
		
		private String arg;
		private String destSelector;
		private String match;
		public String getArg() {
			return arg;
		}
		public String getDestSelector() {
			return destSelector;
		}
		public String getMatch() {
			return match;
		}
		public void setArg(String arg) {
			this.arg = arg;
		}
		public void setDestSelector(String destSelector) {
			this.destSelector = destSelector;
		}
		public void setMatch(String match) {
			this.match = match;
		}
		@Override
		public void validate() throws IllegalArgumentException {
			// Example: match="x" with destSelector=null passes. Both null, or both set, throws
			// IllegalArgumentException.
			if( match == null && destSelector == null ) {
				throw new IllegalArgumentException("Must specify either match or destSelector");
			}
			if( match != null && destSelector != null ) {
				throw new IllegalArgumentException("Can't specify both match and destSelector");
			}
		}		
	}
	
	/**
	 * Excludes one form input by its exact, case-sensitive name.
	 */
	public static class ExcludedInputsConfig implements MoboConfigBase {
		private static final long serialVersionUID = 5701620724190240552L;
		private String name;
		public String getName() {
			return name;
		}
		/**
		 * Requires name to be set. With a name set, a null input simply returns false.
		 */
		public boolean isExcluded(String input) {
			return name.equals(input);
		}
		public void setName(String name) {
			this.name = name;
		}
		@Override
		public void validate() throws IllegalArgumentException {
			
		}		
	}
	
	/**
	 * How a pending form is rebuilt: DOM modes, inputs to leave out, control transforms, and
	 * whether the submitted form HTML is used (off by default).
	 */
	public static class FormRecreateConfig implements MoboConfigBase {
		private static final long serialVersionUID = 5701620724190240552L;
		
		private DomModeConfig[] domMode;
		private ExcludedInputsConfig[] excludedInputs;
		private FormControlTransformsConfig[] formControlTransforms;
		private boolean useSubmittedFormHtml = false;
		public DomModeConfig[] getDomMode() {
			return domMode;
		}
		public ExcludedInputsConfig[] getExcludedInputs() {
			return excludedInputs;
		}
		public FormControlTransformsConfig[] getFormControlTransforms() {
			return formControlTransforms;
		}
		
		public boolean getUseSubmittedFormHtml() {
			return useSubmittedFormHtml;
		}

		/**
		 * Returns on the first matching entry. Example: entries named "a" and "b" with input "b"
		 * give true after two checks; with no list, the answer is always false.
		 */
		public boolean isExcludedInput(String input) {
			if( excludedInputs != null ) {
				for( ExcludedInputsConfig cfg : excludedInputs ) {
					if( cfg.isExcluded(input) ) return true;
				}
			}
			return false;
		}
		public void setDomMode(DomModeConfig[] domMode) {
			this.domMode = domMode;
		}
		public void setExcludedInputs(ExcludedInputsConfig[] excludedInputs) {
			// A null argument leaves the earlier list in place instead of clearing it. A non-null
			// array is copied.
			if( excludedInputs != null ) this.excludedInputs = excludedInputs.clone();
		}
		public void setFormControlTransforms(
				FormControlTransformsConfig[] formControlTransforms) {
			this.formControlTransforms = formControlTransforms;
		}
		
		public void setUseSubmittedFormHtml(boolean useSubmittedFormHtml) {
			this.useSubmittedFormHtml = useSubmittedFormHtml;
		}
		
		@Override
		public void validate() throws IllegalArgumentException {
			if( excludedInputs != null ) {
				for( ExcludedInputsConfig excluded : excludedInputs ) {
					excluded.validate();
				}
			}
			if( domMode != null ) {
				for( DomModeConfig dom : domMode ) {
					dom.validate();
				}
			}
			if( formControlTransforms != null ) {
				for( FormControlTransformsConfig cfg : formControlTransforms ) {
					cfg.validate();
				}
			}
		}
	}
	
	/**
	 * Builds a display name by filling "%%var%%" placeholders in a name template with values
	 * parsed from the request.
	 */
	public static class DisplayNameConfig implements MoboConfigBase {
		private static final String DELIM = "%%";
		private static final long serialVersionUID = -2083675159665995780L;
		
		private DisplayMetadataConfig displayMetadata;
		private String displayPrefix = null;
		private String name;
		private ParsedRequestValue[] vars;
		
		public DisplayMetadataConfig getDisplayMetadata() {
			return displayMetadata;
		}
		public String getDisplayPrefix() {
			return displayPrefix;
		}
		public String getName() {
			return name;
		}
		public ParsedRequestValue[] getVars() {
			return vars;
		}
		/**
		 * Starts from the name template and, for each var, replaces every "%%varName%%" with its
		 * parsed string. Example: name "Order %%id%%" with id parsing to "42" gives "Order 42". An
		 * optional var that is not found yields "" and so erases its placeholder. A missing
		 * non-optional var lets NotFoundException propagate.
		 */
		public String parse(String url, ConnectionCallback callback, int connectionId) throws NotFoundException {
			String ret = null;
			if( name == null ) {
				throw new NotFoundException("No display name configured");
			}
			ret = name;
			
			if( vars != null ) {
				for( ParsedRequestValue var : vars ) {
					Object val = var.parse(url, callback, connectionId);
					// A binary var yields a BodyBuffer that is released at once, and its
					// placeholder stays in the text.
					if( val instanceof String ) {
						// Pattern.quote makes the delimiters and the var name literal;
						// quoteReplacement stops "$" or "\" in the value from being read as group
						// references.
						ret = ret.replaceAll(Pattern.quote(DELIM + var.getName() + DELIM), Matcher.quoteReplacement((String)val));
					} else if( val instanceof BodyBuffer ) {
						((BodyBuffer)val).release();
					}
				}
			}
			
			return ret;
		}
		public void setDisplayMetadata(DisplayMetadataConfig displayMetadata) {
			this.displayMetadata = displayMetadata;
		}
		public void setDisplayPrefix(String displayPrefix) {
			this.displayPrefix = displayPrefix;
		}
		public void setName(String name) {
			this.name = name;
		}
		/**
		 * Copies the array; a null argument cannot be passed.
		 */
		public void setVars(ParsedRequestValue[] vars) {
			this.vars = vars.clone();
		}
		
		@Override
		public void validate() throws IllegalArgumentException {
			if( vars != null ) {
				for( ParsedRequestValue var : vars ) {
					var.validate();
				}
			}
			if( displayMetadata != null ) {
				displayMetadata.validate();
			}
		}
	}
	
	/**
	 * Optional parsed values for an item's name and location; each is validated only when set.
	 */
	public static class DisplayMetadataConfig implements MoboConfigBase {
		private static final long serialVersionUID = -1205946470484481928L;
		
		private ParsedRequestValue itemLocation;
		private ParsedRequestValue itemName;
		
		public ParsedRequestValue getItemLocation() {
			return itemLocation;
		}
		public ParsedRequestValue getItemName() {
			return itemName;
		}
		
		public void setItemLocation(ParsedRequestValue itemLocation) {
			this.itemLocation = itemLocation;
		}

		public void setItemName(ParsedRequestValue itemName) {
			this.itemName = itemName;
		}

		@Override
		public void validate() throws IllegalArgumentException {
			if( itemName != null ) {
				itemName.validate();
			}
			if( itemLocation != null ) {
				itemLocation.validate();
			}
		}		
	}
	
	/**
	 * One regex replacement: in is the pattern and out the replacement text.
	 */
	public static class ReplacementValuesConfig implements MoboConfigBase {
		private static final long serialVersionUID = -6987620083353458471L;
		
		private String in;
		private String out;
		
		public String applyReplacement(String original) {
			// out is a regex replacement string, so "$1" refers to a group. Example: in "(\d+)px"
			// with out "$1em" turns "12px" into "12em". Both fields must be set.
			return original.replaceAll(in, out);

		}
		
		public String getIn() {
			return in;
		}
		
		public String getOut() {
			return out;
		}
		
		public void setIn(String in) {
			this.in = in;
		}

		/**
		 * Turns the two-character escapes \r, \n and \t into a real carriage return, line feed and
		 * tab, so config text can carry them; for example "a\nb" typed literally becomes a, line
		 * feed, b. A null argument cannot be passed.
		 */
		public void setOut(String out) {
			out = out.replace("\\r", "\r");
			out = out.replace("\\n", "\n");
			out = out.replace("\\t", "\t");
			this.out = out;
		}
		
		@Override
		public String toString() {
			return "Replacement: in: '" + in + "' out: '" + out + "'";
		}
		
		@Override
		public void validate() throws IllegalArgumentException {
		}
	}
	
	/**
	 * Groups replacement rules and parsed vars; validate checks every entry of each array that is
	 * set.
	 */
	public static class TransformsConfig implements MoboConfigBase {
		private static final long serialVersionUID = 2916220249302240902L;

		private ReplacementValuesConfig[] replacements;
		private ParsedRequestValue[] vars;

		public ReplacementValuesConfig[] getReplacements() {
			return replacements;
		}

		public ParsedRequestValue[] getVars() {
			return vars;
		}

		/**
		 * Both setters copy their array and require a non-null argument.
		 */
		public void setReplacements(ReplacementValuesConfig[] replacements) {
			this.replacements = replacements.clone();
		}

		public void setVars(ParsedRequestValue[] vars) {
			this.vars = vars.clone();
		}

		@Override
		public void validate() throws IllegalArgumentException {
			if( vars != null ) {
				for( ParsedRequestValue v : vars ) {
					v.validate();
				}
			}
			if( replacements != null ) {
				for( ReplacementValuesConfig r : replacements ) {
					r.validate();
				}				
			}
		}
	}
	
	/**
	 * Three plain strings (name, source, value) for a submit handler, with no validation; the
	 * fields are declared below the accessors.
	 */
	public static class SubmitHandlerVariableConfig implements MoboConfigBase {
		private static final long serialVersionUID = -4147717869452389428L;
		
		private String name;
		public String getName() {
			return name;
		}
		public String getSource() {
			return source;
		}
		public String getValue() {
			return value;
		}
		public void setName(String name) {
			this.name = name;
		}
		public void setSource(String source) {
			this.source = source;
		}
		public void setValue(String value) {
			this.value = value;
		}
		private String source;
		private String value;
		
		@Override
		public void validate() throws IllegalArgumentException {
			
		}

	}
	
	/**
	 * Extracts one named value in one of three modes chosen by setters: plain string (the
	 * default), binary (setBinary) or prefixed binary (setPrefixedBinary). The setters compile the
	 * regex sources at once, so a bad pattern fails when it is set, with PatternSyntaxException.
	 * String results pass through the inherited transcode().
	 */
	public static class ParsedRequestValue extends StringTranscoderConfig {
		public static final String VAR_DELIM = "%%";
		private static final long serialVersionUID = 4485094736906791738L;
		
		private String binary;
		private String body;
		private Pattern bodyPattern;
		private String cachedSource;
		/**
		 * Integer so that null can mean "no group configured", which parseString treats as the
		 * last group; 0 means the whole match.
		 */
		private Integer group;
		private String headers;
		private Pattern headersPattern;
		private String name;
		private String operation;
		private String prefixedBinary;
		private String source;
		private String subPath;
		private Pattern subPathPattern;
		private String value;
		private boolean isBinary = false;
		private boolean checkUrl = false;
		private boolean isCachedSource = false;
		private boolean isPrefixedBinary = false;
		/**
		 * Added to the parsed offset in prefixed-binary mode.
		 */
		private long offsetConstantDecimal = 0;
		private boolean offsetHex = false;
		private boolean optional = false;
		private boolean encodeToArg = false;
		private boolean decodeToUrl = false;
		/**
		 * Wraps the body in a BodyBuffer. bodyPattern must match at the start of the decoded text
		 * (lookingAt, which need not cover the whole body), and the matched prefix is cut off.
		 * Example: a body starting "HDR:" with pattern "HDR:" ends the match at 4, so the buffer
		 * keeps the bytes from index 4 on. The caller owns the returned buffer and must release
		 * it.
		 */
		private BodyBuffer parseBinary(String url, String webHeaders, byte[] webBody, int site) throws NotFoundException {
			BodyBuffer buffer = new BodyBuffer(5242880, webBody, site);
			if( bodyPattern != null && webBody != null ) {
				// binary contains a strong text pattern at the beginning of the binary bytes
				
				Matcher matcher = bodyPattern.matcher(new String(buffer.getBody()));
				if( matcher.lookingAt() ) { 
					// remove the text patterns from the binary data
					int endIdx = matcher.end();
					int newBytesLength = buffer.getBody().length - endIdx;
					byte[] newBytes = new byte[newBytesLength];
					System.arraycopy(buffer.getBody(), endIdx, newBytes, 0, newBytes.length);
					buffer.writeBody(newBytes);
					
					return buffer;
				}
			}
			
			// Released before throwing, so a failed parse does not keep the buffer.
			buffer.release();
			throw new NotFoundException("Unable to find " + webBody + ", url=" + url + " input(bytes)=" + (webBody == null ? 0 : webBody.length ));
		}

		/**
		 * The value found by parseString is read as an offset, in base 16 when offsetHex is set,
		 * and the constant is added to it. Example: parsed "1A" with offsetHex and a constant of 4
		 * gives 26 + 4 = 30, so bytes from index 30 on are kept. An offset not below the body
		 * length keeps the whole body.
		 */
		private BodyBuffer parsePrefixedBinary(String url, String webHeaders, byte[] webBody,int site) throws NotFoundException {
			BodyBuffer buffer = new BodyBuffer(5242880,webBody,site);
			// the parsed value is the offset at which the binary data starts
			long offset;
			try {
				String offsetStr = parseString(url, webHeaders, new String(buffer.getBody()));
				offset = (long)offsetConstantDecimal + Long.parseLong(offsetStr, offsetHex ? 16: 10);
			} catch (NotFoundException | RuntimeException e) {
				buffer.release();
				throw e;
			}
			if(offset<webBody.length){
				int newBytesLength  = buffer.getBody().length - (int)offset;
				byte[] newBytes = new byte[newBytesLength];
				System.arraycopy(buffer.getBody(), (int)offset, newBytes, 0, newBytes.length);
				buffer.writeBody(newBytes);
			}
			return buffer;
		}
		
		/**
		 * Only one source is tried: the subPath pattern on the URL if set, otherwise the headers
		 * pattern, otherwise the body pattern. matches() requires the whole input to match. When
		 * nothing matches, or the group exceeds groupCount, the fixed value serves as the
		 * fallback.
		 */
		private String parseString(String url, String webHeaders, String webBody) throws NotFoundException {
			String ret = null;
			Matcher matcher = null;
			if( subPathPattern != null ) {
				matcher = subPathPattern.matcher(url);
			} else if( headersPattern != null ) {
				matcher = headersPattern.matcher(webHeaders);
			} else if ( bodyPattern != null && webBody != null ) {
				matcher = bodyPattern.matcher(webBody);
			}
			
			// without a configured group the last group is used; otherwise fall back to the fixed value
			if( matcher != null && matcher.matches() && ((group == null) || (matcher.groupCount() >= group)) ) {
				// Example: pattern "id=(\w+)&x=(\d+)" on "id=ab&x=7" with no group gives "7", and
				// with group 1 gives "ab". A pattern with no capture groups has groupCount 0, so
				// the whole match is returned.
				ret = matcher.group( (group == null) ? matcher.groupCount() : group );
			} else {
				if( value != null ) {
					ret = value;
				}
			}
			if( ret == null ) throw new NotFoundException("Unable to find " + name + ", url=" + url + " headers=" + webHeaders + " body=" + webBody );
			
			try {
				// encodeToArg wins over decodeToUrl. It encodes the component and turns "%20" into
				// "+". decodeToUrl instead decodes, then writes spaces back as "%20": "a+b%2Fc"
				// becomes "a b/c" and then "a%20b/c".
				if (this.encodeToArg) {
					ret = UrlUtils.encodeComponent(ret).replaceAll("%20","+");
				}
				else if (this.decodeToUrl) {
					ret = URLDecoder.decode(ret,"UTF-8");
					ret = ret.replaceAll(" ", "%20");
				}
				ret = transcode(ret);
			} catch (UnsupportedEncodingException e) {
			}
			return ret;
		}
		
		/**
		 * Substitutes the fixed value, not a parsed one. Example: name "user" with value "bob"
		 * turns "x/%%user%%/y" into "x/bob/y". Throws when either field is unset.
		 */
		public String applyVariable(String original) throws NotFoundException {
			if( value == null || name == null ) {
				throw new NotFoundException("No value set for variable named " + name);				
			}
			
			String pat = Pattern.quote(VAR_DELIM + name + VAR_DELIM);
			String result = original.replaceAll(pat, Matcher.quoteReplacement(value));
			
			return result;
		}
		
		public String getBinary() {
			return name;
		}
		
		public String getBody() {
			return body;
		}
		
		public Pattern getBodyPattern() {
			return bodyPattern;
		}
		
		/**
		 * Returns source only when it was set through setCachedSource; setSource alone leaves this
		 * null while getSource still returns it.
		 */
		public String getCachedSource() {
			if( isCachedSource ) {
				return source;
			}
			
			return null;
		}
		
		public boolean getCheckUrl() {
			return this.checkUrl;
		}
		
		public boolean getEncodeToArg() {
			return this.encodeToArg;
		}
		
		/**
		 * Reports 0 when no group is set, even though parsing then uses the last group, not group
		 * 0.
		 */
		public int getGroup() {
			return group != null ? group : 0;
		}
		
		public String getHeaders() {
			return headers;
		}
		
		public Pattern getHeadersPattern() {
			return headersPattern;
		}
		
		public String getName() {
			return name;
		}
		
		public long getOffsetConstantDecimal() {
			return offsetConstantDecimal;
		}

		public boolean getOffsetHex() {
			return offsetHex;
		}
		
		public String getOperation() {
			return operation;
		}
		
		public boolean getOptional() {
			return optional;
		}
		
		public String getPrefixedBinary() {
			return name;
		}
		
		public String getSource() {
			return source;
		}
		
		public String getSubPath() {
			return subPath;
		}
		
		public Pattern getSubPathPattern() {
			return subPathPattern;
		}
		
		public String getValue() {
			return value;
		}
		
		public boolean isDecodeToUrl() {
			return this.decodeToUrl;
		}
		
		/**
		 * Passes "" as both URL and headers, so a subPath or headers pattern is matched against
		 * the empty string instead of the body. An optional value that is not found becomes "".
		 */
		public String parse(String body) throws NotFoundException {
			String ret = null;
			
			try {
				ret = parseString("", "", body);
			} catch (NotFoundException e) {
				if( optional ) {
					ret = "";
				} else {
					throw e;
				}
			}
			
			return ret;			
		}
		
		public ParsedRequestValue() {
		}
		
		public ParsedRequestValue(ParsedRequestValue parent) {
		}
		
		/**
		 * Sets name and value, which is enough for applyVariable.
		 */
		public ParsedRequestValue(String name, String value) {
			this.name = name;
			this.value = value;
		}

		/**
		 * Stores the argument as name. Binary mode is tested before prefixed-binary mode in parse,
		 * so it wins when both are set.
		 */
		public void setBinary(String binary) {
			this.name = binary;
			isBinary = true;
		}
		
		/**
		 * The pattern is compiled at once; setHeaders and setSubPath do the same.
		 */
		public void setBody(String body) {
			this.body = body;
			this.bodyPattern = Pattern.compile(body);
		}
		
		public void setCachedSource(String cachedSource) {
			this.isCachedSource = true;
			this.source = cachedSource;
		}
		
		public void setCheckUrl(boolean checkUrl) {
			this.checkUrl = checkUrl;
		}

		public void setDecodeToUrl(boolean decodeToUrl) {
			this.decodeToUrl = decodeToUrl;
		}

		public void setEncodeToArg(boolean encodeToArg) {
			this.encodeToArg = encodeToArg;
		}

		public void setGroup(int group) {
			this.group = group;
		}

		public void setHeaders(String headers) {
			this.headers = headers;
			this.headersPattern = Pattern.compile(headers);
		}

		public void setName(String name) {
			this.name = name;
		}
				
		public void setOffsetConstantDecimal(long offsetConstantDecimal) {
			this.offsetConstantDecimal = offsetConstantDecimal;
		}
		
		public void setOffsetHex(boolean offsetHex) {
			this.offsetHex = offsetHex;
		}
		
		public void setOperation(String operation) {
			this.operation = operation;
		}
		
		public void setOptional(boolean optional) {
			this.optional = optional;
		}
		
		public void setPrefixedBinary(String prefixedBinary) {
			this.name = prefixedBinary;
			isPrefixedBinary = true;
		}
		
		public void setSource(String source) {
			this.source = source;
		}

		public void setSubPath(String subPath) {
			this.subPath = subPath;
			this.subPathPattern = Pattern.compile(subPath);
		}
		
		public void setValue(String value) {
			this.value = value;
		}
		
		public ConnectionCallback updateRequest(ConnectionCallback callback) {
			return callback;
		}

		public HttpResponse updateResponse(String url, HttpResponse response) {
			return response;
		}

		/**
		 * Returns a BodyBuffer in either binary mode, which the caller must release, and a String
		 * otherwise. An optional value that is not found returns "" even in binary mode, so
		 * callers check the type with instanceof.
		 */
		public Object parse(String url, ConnectionCallback callback, int connectionId) throws NotFoundException {
			Object ret;
			try {
				if( isBinary ) {
					ret = parseBinary(url, callback.getHeaders().toString(), callback.getBodyBytes(), connectionId);
				} else if (isPrefixedBinary){
					ret = parsePrefixedBinary(url, callback.getHeaders().toString(), callback.getBodyBytes(), connectionId);
				} else {
					ret = parseString(url, callback.getHeaders().toString(), callback.getBodyText());
				}
			} catch (NotFoundException e) {
				if( optional ) {
					ret = "";
				} else {
					throw e;
				}
			}
			return ret;
		}

		/**
		 * Same dispatch as the callback overload, reading the headers and body from the
		 * HttpResponse instead.
		 */
		public Object parse(String url, HttpResponse response, int connectionId) throws NotFoundException {
			Object ret;
			try {
				if( isBinary ) {
					ret = parseBinary(url, response.getHeaders().toString(), response.getBody(), connectionId);
				} else if (isPrefixedBinary){
					ret = parsePrefixedBinary(url, response.getHeaders().toString(), response.getBody(), connectionId);
				} else {
					ret = parseString(url, response.getHeaders().toString(), response.getBodyText());
				}
			} catch (NotFoundException e) {
				if( optional ) {
					ret = "";
				} else {
					throw e;
				}
			}
			return ret;
		}
	}
	
	/**
	 * A response rule whose inherited subPath, headers and body templates can hold "%%var%%"
	 * placeholders, filled by parse() from values parsed out of the request.
	 */
	public static class WriteResponseConfig extends RequestMatcherConfig {
		private static final String DELIM = "%%";		
		private static final long serialVersionUID = 4021070600001702811L;
		
		private String handler;
		private ParsedRequestValue[] vars;
		private CacheResponseConfig generatedResponse;
		private boolean useCacheResponse = false;
		private CacheResponseConfig response = null;
		/**
		 * Snapshot of the inherited templates taken on the first parse. Later parses substitute
		 * into these untouched templates, not into values already filled in.
		 */
		private String originalSubPath;
		private String originalHeaders;
		private String originalBody;
		/**
		 * Each field is copied only while it is still null, so the first snapshot is kept; an
		 * inherited value that is null is read again on every call.
		 */
		private void saveOriginalParams() {
			if( originalSubPath == null ) originalSubPath = super.getSubPath();
			if( originalHeaders == null ) originalHeaders = super.getHeaders();
			if( originalBody == null ) originalBody = super.getBody();
		}
		public CacheResponseConfig getGeneratedResponse() throws NotFoundException {
			if( generatedResponse == null ) {
				throw new NotFoundException("No generatedResponse configured");
			}
			return generatedResponse;		
		}
		public String getHandler() {
			return handler;
		}
		/**
		 * Maps each var name to its parsed object: a String, a BodyBuffer, or "" for an optional
		 * miss. A duplicate name keeps the later value. Buffers are not released here, so the
		 * caller owns them.
		 */
		public Map<String, Object> getReplacementValues(String originatingUrl, ConnectionCallback callback, int connectionId) throws NotFoundException {
			Map<String, Object> ret = new HashMap<String, Object>();
			
			if( getVars() != null ) {
				for( ParsedRequestValue variable : getVars() ) {
					Object val;
					try {
						val = variable.parse(originatingUrl, callback, connectionId);
					} catch (NotFoundException e) {
						throw new NotFoundException(e);
					}
					ret.put(variable.getName(), val);
				}
			}
			return ret;
		}
		public CacheResponseConfig getResponse() {
			return response;
		}
		/**
		 * The name match ignores case and the first match wins. vars must be set.
		 */
		public ParsedRequestValue getVariable(String name) throws NotFoundException {
			for( ParsedRequestValue value : vars ) {
				if( value.getName().equalsIgnoreCase(name) ) {
					return value;
				}
			}			
			throw new NotFoundException("No variable named " + name);
		}
		public ParsedRequestValue[] getVars() {
			return vars;
		}
		public boolean isUseCacheResponse() {
			return useCacheResponse;
		}
		/**
		 * For each var that parses to a String, every "%%name%%" in the snapshot templates is
		 * replaced and the result written back through the inherited setters. Example: subPath
		 * "/item/%%id%%" with id "7" becomes "/item/7". A var that is not found leaves its
		 * placeholder in place.
		 */
		public void parse(String url, ConnectionCallback cb, int connectionId) {
			// With no vars, the templates stay as they are and no snapshot is taken.
			if( vars == null ) return;
			
			saveOriginalParams();
			String cookedSubPath = originalSubPath;
			String cookedHeaders = originalHeaders;
			String cookedBody = originalBody;
			
			for( ParsedRequestValue val : vars ) {
				Object parsedObj;
				try {
					parsedObj = val.parse(url, cb, connectionId);
					if( parsedObj instanceof String ) {
						String parsedStr = (String)parsedObj;
						String pat = Pattern.quote(DELIM + val.getName() + DELIM);
						if( cookedSubPath != null ) {
							cookedSubPath = cookedSubPath.replaceAll(pat,Matcher.quoteReplacement(parsedStr));
							setSubPath(cookedSubPath);
						}
						if( cookedHeaders != null ) {
							cookedHeaders = cookedHeaders.replaceAll(pat,Matcher.quoteReplacement(parsedStr));
							setHeaders(cookedHeaders);
						}
						if( cookedBody != null ) {
							// The body is used as a regex, so the parsed value is quoted to make
							// it match literally; subPath and headers get the raw value.
							cookedBody = cookedBody.replaceAll(pat, Matcher.quoteReplacement(Pattern.quote(parsedStr)));
							setBody(cookedBody);
						}
					}
					if( parsedObj instanceof BodyBuffer ) {
						BodyBuffer buffer = (BodyBuffer)parsedObj;
						buffer.release();
					}
				} catch (NotFoundException e) {
					continue; // doesn't matter
				}
			}
			// Runs after substitution and decodes the template text and the substituted values
			// together with HeaderUtil.charset: "%2F" becomes "/" and "+" becomes a space. The
			// body is not decoded.
			try {
				String subPath = getSubPath();
				if( subPath != null ) {
					subPath = URLDecoder.decode(subPath, HeaderUtil.charset.name());
					setSubPath(subPath);
				}
			} catch (UnsupportedEncodingException e) {
			}			
			try {
				String headers = getHeaders();
				if( headers != null ) {
					headers = URLDecoder.decode(headers, HeaderUtil.charset.name());
					setHeaders(headers);
				}
			} catch (UnsupportedEncodingException e) {
			}			
		}
		
		public void setGeneratedResponse(CacheResponseConfig generatedResponse) {
			this.generatedResponse = generatedResponse;
		}
		public void setHandler(String handler) {
			this.handler = handler;
		}
		public void setResponse(CacheResponseConfig response) {
			this.response = response;
		}
		public void setUseCacheResponse(boolean useCacheResponse) {
			this.useCacheResponse = useCacheResponse;
		}
		/**
		 * Copies the array; a null argument cannot be passed.
		 */
		public void setVars(ParsedRequestValue[] vars) {
			this.vars = vars.clone();
		}
		
		@Override
		public void validate() {
			if( generatedResponse != null ) {
				generatedResponse.validate();
			}
			if( vars != null ) {
				for( ParsedRequestValue val : vars ) {
					val.validate();
				}
			}
			if( response != null ) {
				response.validate();
			}
		}
	}

	/**
	 * Holds parsed request vars; validate() checks both the variables and vars arrays, each only
	 * when set.
	 */
	public static class WriteRequestParser implements MoboConfigBase {
		private static final String DELIM = "%%";
		private static final long serialVersionUID = 6271807399273149521L;
		
		private ParsedRequestValue[] variables;
		private ParsedRequestValue[] vars;

		public ParsedRequestValue[] getVars(){
			return vars;
		}
		
		public void setVars(ParsedRequestValue[] vars) {
			this.vars = vars.clone();
		}

		@Override
		public void validate() throws IllegalArgumentException {
			if( variables != null ) {
				for( ParsedRequestValue val : variables ) {
					val.validate();
				}
			}
			if( vars != null ) {
				for( ParsedRequestValue val : vars ) {
					val.validate();
				}
			}
		}
	}
}
