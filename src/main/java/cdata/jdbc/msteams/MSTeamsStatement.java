package cdata.jdbc.msteams;

import BelnoTix.agc;
import BelnoTix.rfc;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Every JDBC Statement method is inherited from the superclass; nothing is overridden here.
 */
public class MSTeamsStatement extends agc implements Statement{

    /**
     * The caller's result-set type, concurrency and holdability are forwarded unchanged.
     */
    public MSTeamsStatement(rfc connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        super(connection, 2, resultSetType, resultSetConcurrency, resultSetHoldability);
    }
}
