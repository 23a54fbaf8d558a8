/*
 * Connection that leaves the parsed properties to BaseConnection and hands out MSTeamsStatements.
 */
package cdata.jdbc.msteams;

import BelnoTix.ConnectionProperties;
import BelnoTix.BaseConnection;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * The connection the driver returns; its statements are MSTeamsStatements.
 */
public class MSTeamsConnection extends BaseConnection {

    public MSTeamsConnection(ConnectionProperties properties) {
        super(properties);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // All three result-set settings are passed through, and the driver test reads the same
        // values back from the statement.
        return new MSTeamsStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
    }
}
