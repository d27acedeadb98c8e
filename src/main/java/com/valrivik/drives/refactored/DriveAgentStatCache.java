package com.valrivik.drives.refactored;

import java.io.Serializable;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* Local cache instance which stores remote drive file stat information
*/
public class DriveAgentStatCache
{

	/*
	 * =======================================================================
	 * Static variables.
	 * ========================================================================
	 * =
	 */
	
    /** Logging */
    private static final Log log = LogFactory.getLog(DriveAgentStatCache.class);
  
	/** Maximum number of objects in the cache */
    private static final int CACHE_MAXOBJS = Integer.parseInt(System.getProperty(
    						"cacheMaxObjs", "5000"));
    
    /** Time to live and time to idle for an object in the cache, in seconds (the property is in milliseconds) */
    private static final long CACHE_TTL = Long.parseLong(System.getProperty(
    						"cacheTTL", "180000")) / 1000;
    
    /** The name of the cache */
    private static final String CACHE_NAME = "driveAgentStatCache";
   
    /**
     * The local cache
     */
    private final Cache cache_;
    
	/*
	 * =======================================================================
	 * Constructors and initializers.
	 * ========================================================================
	 * =
	 */
    public DriveAgentStatCache()
    {
        // Both limits are read once when the class loads, so changing the system properties later
        // has no effect. The TTL is used for both time-to-live and time-to-idle. Dividing the
        // millisecond property by 1000 truncates, so 180000 gives 180 s and 999 gives 0.
        final CacheManager cacheManager = CacheManager.getInstance();
        
        // Get a unique cache name to use for our local cache
        String cacheName = generateCacheName(cacheManager);  
        
        // Create a new cache for the specified cache name, storing no more
        // than (maxCacheObjs)... note, disk persistent is always false!
        cache_ = new Cache(
                    cacheName, 
                    CACHE_MAXOBJS,
                    // Don't store to disk!!!
                    false,  
                    false, 
                    CACHE_TTL,
                    CACHE_TTL);
        
        // Add the cache to the manager
        cacheManager.addCache(cache_);
    }

	/**
     * Generates a unique cache name for any cache that does not already exist.
     * 
     * @param cacheManager to use for checking the cache name does not exist
     * @return the cache name
     */
    private String generateCacheName(final CacheManager cacheManager) {
        
        // Each instance registers its own cache with the shared manager, so names take the first
        // free suffix: "driveAgentStatCache-0", then "-1", and so on.
        final String name = "%s-%d";
        
        for (int x = 0; x < Integer.MAX_VALUE; x++) {
            final String cacheName = String.format(name, CACHE_NAME, x);
            if (!cacheManager.cacheExists(cacheName)){
                return cacheName;
            }
        }  
        
        throw new IllegalArgumentException("A valid cache name couldn't be found");
    }
    
	/*
	 * =======================================================================
	 * Public Methods.
	 * ========================================================================
	 * =
	 */
	
    /**
     * Sets an {@code AbstractFileInfo} object against a given file path in the cache. 
     * If there is an existing file against the specified path it will be removed if replaced
     * with null.
     * 
     * @param filePath
     * @param stat
     */
	public void putStat(final String filePath, final AbstractFileInfo stat) {
		// Storing null is treated as removal, so getStat never returns a cached null from an
		// explicit put.
		if (stat == null) {
			cache_.remove(filePath);
		} else {
			// The info is wrapped in a Serializable holder, and getStat unwraps it again.
			cache_.put(new Element(filePath, new CacheFileInfoHolder(stat)));
		}
	}
	
	/**
     * Removes any object stat data for a given file path.
     * 
     * @param filePath
     */
	public void removeStat(final String filePath) {
		cache_.remove(filePath);
	}
	
    /**
     * Gets a {@code AbstractFileInfo} object for the specified file path. If
     * no object exists, then a null value will be returned.
     * 
     * @param   filePath the date file path to retrieve information for
     * @return {@code AbstractFileInfo}object
     */
    public AbstractFileInfo getStat(final String filePath) {
        
        // Missing or expired entries both come back as null.
        final Element element = cache_.get(filePath);
        
        if (element != null) {
            final CacheFileInfoHolder holder = (CacheFileInfoHolder) element.getValue();
            // A null holder is tolerated and yields null.
            final AbstractFileInfo info = holder == null ? null : holder.getFileInfo();
            return info;
        }
        
        return null;
    }

	/*
	 * =======================================================================
	 * Inner classes.
	 * ========================================================================
	 * =
	 */
	
	private final static class CacheFileInfoHolder implements Serializable {

		private static final long serialVersionUID = -7561277809900641692L;

		private final AbstractFileInfo info_;

		private CacheFileInfoHolder(final AbstractFileInfo info) {
			info_ = info;
		}

		private AbstractFileInfo getFileInfo() {
			return info_;
		}
	}
}
