/*
 * Loads one resource bundle and serves string lookups and key listings from it through a single
 * shared instance. getManager creates the instance on first use. getValue turns an unloaded bundle
 * into the same MissingResourceException that an absent key raises.
 */
package com.velsaren.utils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StringManager {

	private static Log logger = LogFactory.getLog(StringManager.class);

	/**
	 * The single shared instance. Once it is created, getManager returns it whatever bundle path a
	 * later caller passes.
	 */
	private static StringManager manager = null;
	
	private ResourceBundle bundle;
	
	private StringManager (String bundleCompletePath) {
		try {
			// A missing bundle is only logged, leaving bundle null; getValue then reports it per
			// lookup.
			bundle = ResourceBundle.getBundle(bundleCompletePath);
		} catch (MissingResourceException mre) {
			logger.warn(mre.getMessage());
			mre.printStackTrace();
		}
	}
	
	public String getValue(String key) {
		// Throws MissingResourceException when the key, or the whole bundle, is absent.
		if (bundle == null) {
			throw new MissingResourceException("No bundle loaded", StringManager.class.getName(), key);
		}
		return bundle.getString(key);
	}
	
	public static StringManager getManager (String bundleCompletePath) {
		if(manager == null)
		{
			manager = new StringManager(bundleCompletePath);
		}
		
		return manager;
	}
	
	/**
	 * Key order follows the bundle's enumeration, which includes keys from parent bundles. For
	 * example, ending ".url" returns the per-domain URL keys.
	 */
	public List<String> getKeysEndingWith(String endString)
	{
		List<String> keys = new ArrayList<String>();
		Enumeration<String> keyEnumeration = bundle.getKeys();
		
		while( keyEnumeration.hasMoreElements())
		{
			String key = keyEnumeration.nextElement();
			
			if(key.endsWith(endString))
				keys.add(key);
		}
		
		return keys;
	}
}
