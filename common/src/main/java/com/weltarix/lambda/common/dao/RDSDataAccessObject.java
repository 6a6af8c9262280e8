/*
 * A concrete DAO that forwards a parameterized SQL statement, together with its connection URL,
 * user and password path, to the shared RDSDbService singleton and returns the ResultSet it
 * produces.
 */
package com.weltarix.lambda.common.dao;

import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.service.RDSDbService;

import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RDSDataAccessObject extends DAOSuper {

    /**
     * Registered under DaxDataAccessObject's logger name, so any output appears under that class.
     */
    private static Logger logger = LogManager.getLogger(DaxDataAccessObject.class);

    private static final RDSDbService rdsService = RDSDbService.getInstance();

    /**
     * With no where values, the varargs arrive as an empty array, not null.
     */
    public ResultSet executePreparedSQL(String dburl, String dbuser, String passwordPath, String sql, Object... whereValues) throws InternalServiceException {
        return rdsService.executePreparedSQL(dburl, dbuser, passwordPath, sql, whereValues);
    }

}
