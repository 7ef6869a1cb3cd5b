/*
 * An empty public class that declares no fields and no methods.
 */
package com.lanmevex.db.jdbc;

public class JdbcTemplate {
}
