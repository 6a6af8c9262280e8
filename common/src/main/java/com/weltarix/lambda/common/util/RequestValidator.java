/*
 * Validates request fields: SKU lists, lists of numbers or strings, distance, ZIP codes and
 * coordinates. Every method follows one shape. A null value returns true unless required is set,
 * in which case it throws InvalidRequestWarning. A present value is checked and either returns
 * true or throws that warning. No method ever returns false, so callers rely on the exception. An
 * empty list is rejected even when the list is optional.
 */
package com.weltarix.lambda.common.util;

import com.weltarix.lambda.common.exception.InvalidRequestWarning;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RequestValidator{
    
	/**
	 * Accepts five digits with an optional hyphen and four more digits, such as 12345 or
	 * 12345-6789; matches() requires the whole string to fit.
	 */
	private static final String regex = "^[0-9]{5}(?:-[0-9]{4})?$";
	private static final Pattern patternZip = Pattern.compile(regex);
	
	/**
	 * Allows exactly five digits only, so 12345-6789 fails here even though validateZip accepts
	 * it.
	 */
	private static final String regex5zip = "^[0-9]{5}$";
	private static final Pattern pattern5Zip = Pattern.compile(regex5zip);
	
	public static Boolean validateSkus(List<String> skus, boolean required) throws InvalidRequestWarning {
		if(skus != null) {
			if(skus.size() > 0) {
				return true;
			} else {
				throw new InvalidRequestWarning("Please provide valid sku list.");
			}
		} else {
			if(required) {
				throw new InvalidRequestWarning("Please provide valid sku list.");
			} else {
				return true;
			}
		}		
	}
	
	/**
	 * Null elements are rejected only when required is true, so an optional list such as [1.0,
	 * null] passes.
	 */
	public static Boolean validateListDouble(String type, List<Double> objList, boolean required) throws InvalidRequestWarning {
		if(objList != null) {
			if(objList.size() > 0) {
				for(Double d:objList) {
					if(d == null && required) {
						throw new InvalidRequestWarning("Please provide at least one " + type + ".");
					}
				}
				return true;
			} else {
				throw new InvalidRequestWarning("Please provide at least one " + type + ".");
			}
		} else {
			if(required) {
				throw new InvalidRequestWarning("Please provide at least one " + type + ".");
			} else {
				return true;
			}
		}		
	}
	
	public static Boolean validateListString(String type, List<String> objList, boolean required) throws InvalidRequestWarning {
		if(objList != null) {
			if(objList.size() > 0) {
				for(String s:objList) {
					// Each element goes through validateString with the list's required flag, so a
					// null or "undefined" element fails only for a required list.
					RequestValidator.validateString(s, type, required);
				}
				return true;
			} else {
				throw new InvalidRequestWarning("Please provide at least one " + type + ".");
			}
		} else {
			if(required) {
				throw new InvalidRequestWarning("Please provide at least one " + type + ".");
			} else {
				return true;
			}
		}		
	}
	
	/**
	 * The literal texts "null" and "undefined", in any letter case, count as missing, while an
	 * empty or blank string counts as present.
	 */
	public static Boolean validateString(String value, String type, boolean required) throws InvalidRequestWarning {
		if(value != null && !value.equalsIgnoreCase("null") && !value.equalsIgnoreCase("undefined") ) {
				return true;
			} else {
			if(required) {
				throw new InvalidRequestWarning("Please provide valid value for " + type);
			} else {
				return true;
			}
		}		
	}
	
	public static Boolean validateDistance(String distance, boolean required) throws InvalidRequestWarning {
		if(distance != null) {
			if(NumberUtil.isNumeric(distance)) {
				return true;
			} else {
				throw new InvalidRequestWarning("Please provide valid distance.");
			}				
		} else {
			if(required) {
				throw new InvalidRequestWarning("Please provide valid distance.");
			} else {
				return true;
			}
		}		
	}
	
	public static Boolean validateZip(String zip, boolean required) throws InvalidRequestWarning {
		if(zip != null) {
			Matcher matcher = patternZip.matcher(zip);
			
			if(matcher.matches()) {
				return true;
			} else {
				throw new InvalidRequestWarning("Please provide valid zipcode.");
			}				
		} else {
			if(required) {
				throw new InvalidRequestWarning("Please provide valid zipcode.");
			} else {
				return true;
			}
		}		
	}
	
	public static Boolean validate5Zip(String zip, boolean required) throws InvalidRequestWarning {
		if(zip != null) {
			Matcher matcher = pattern5Zip.matcher(zip);
			
			if(matcher.matches()) {
				return true;
			} else {
				throw new InvalidRequestWarning("Please provide valid 5 digit zipcode.");
			}				
		} else {
			if(required) {
				throw new InvalidRequestWarning("Please provide valid 5 digit zipcode.");
			} else {
				return true;
			}
		}		
	}
	
	public static Boolean validateLatitude(String latitude, boolean required) throws InvalidRequestWarning {
		if(latitude != null) {
			try {
				// A non-numeric value, NaN included, is turned into the same warning as an
				// out-of-range one.
				double d = Double.parseDouble(latitude);
				// The bounds are inclusive, so "90" and "-90" pass while "90.5" fails; infinities
				// also fail this check.
				if(!(d >= -90 && d <= 90)) {
					throw new InvalidRequestWarning("Please provide valid Latitude between -90 and 90.");
				} else {
					return true;
				}				
			} catch(NumberFormatException nfe) {
				throw new InvalidRequestWarning("Please provide valid Latitude between -90 and 90.");
			}				
		} else {
			if(required) {
				throw new InvalidRequestWarning("Please provide valid Latitude between -90 and 90.");
			} else {
				return true;
			}
		}		
	}
	
	public static Boolean validateLongitude(String longitude, boolean required) throws InvalidRequestWarning {
		if(longitude != null) {
			try {
				// parseDouble also accepts exponent forms, so "1e2" parses to 100 and passes.
				double d = Double.parseDouble(longitude);
				if(!(d >= -180 && d <= 180)) {
					throw new InvalidRequestWarning("Please provide valid longitude between -180 and 180.");
				} else {
					return true;
				}				
			} catch(NumberFormatException nfe) {
				throw new InvalidRequestWarning("Please provide valid longitude between -180 and 180.");
			}				
		} else {
			if(required) {
				throw new InvalidRequestWarning("Please provide valid longitude between -180 and 180.");
			} else {
				return true;
			}
		}		
	}
}
