/*
 * Gives every DAO subclass shared static handles to the OAuth client-credential, secrets and cache
 * singletons, each fetched once when this class is initialized.
 */
package com.weltarix.lambda.common.dao;

import com.weltarix.lambda.common.auth.oAuthClientCredential;
import com.weltarix.lambda.common.cache.CacheManager;
import com.weltarix.lambda.common.secret.SecretsManager;

public abstract class DAOSuper {

    protected static oAuthClientCredential authFactory = oAuthClientCredential.getInstance();

    protected static SecretsManager secFactory = SecretsManager.getInstance();

    protected static CacheManager cacheManager = CacheManager.getInstance();

}
