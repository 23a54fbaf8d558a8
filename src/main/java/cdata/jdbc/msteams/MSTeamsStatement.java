/*
 * Supplies the JDBC Statement by handing the connection and result-set type, concurrency and
 * holdability to BaseStatement, adding no behaviour of its own.
 */
package cdata.jdbc.msteams;

import BelnoTix.BaseStatement;
import BelnoTix.BaseConnection;

import java.sql.SQLException;
import java.sql.Statement;

public class MSTeamsStatement extends BaseStatement implements Statement{

    public MSTeamsStatement(BaseConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // The fixed argument 2 precedes the caller's three result-set settings, which pass through
        // unchanged.
        super(connection, 2, resultSetType, resultSetConcurrency, resultSetHoldability);
    }
}
