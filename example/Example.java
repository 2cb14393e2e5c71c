/*
 * Reads connection settings from the arguments and system properties, connects and logs in, and
 * prints the negotiated TDS level and encryption. When a procedure name is given, it also calls
 * that procedure with one Integer and one String parameter. Every SQLException in a thrown chain
 * is printed.
 */
import com.ibm.fluidquery.jdbc.sqlserver.SQLServerImplConnection;
import com.ibm.fluidquery.jdbc.sqlserver.tds.RpcRequest;
import com.ibm.fluidquery.jdbc.sqlserver.tds.TdsConnection;
import com.ibm.fluidquery.jdbc.sqlserverbase.ParameterInfo;
import com.ibm.fluidquery.jdbc.sqlserverbase.ParameterSet;
import com.ibm.fluidquery.sqlserverutil.ObjectList;

import java.sql.SQLException;

/**
 * The library's caller: connects, logs in and calls a procedure with two parameters.
 * Arguments: host port user password database [procedure]
 * With -Dfedauth=true it logs in with federated authentication, with -DintegratedSecurity=true
 * with Kerberos; -Dencryption is the ENCRYPTION value asked for in pre-login (0 off, 1 on, 2 not
 * supported: the default, 3 required).
 */
public class Example {

	public static void main(String[] args) {
		// Needs at least five arguments; a sixth, when present, is the procedure name.
		SQLServerImplConnection settings = new SQLServerImplConnection();
		settings.host = args[0];
		settings.port = Integer.parseInt(args[1]);
		settings.user = args[2];
		settings.password = args[3];
		settings.database = args[4];
		// Boolean.getBoolean is true only when the system property exists and equals "true",
		// ignoring case.
		settings.federatedAuthentication = Boolean.getBoolean("fedauth");
		settings.integratedSecurity = Boolean.getBoolean("integratedSecurity");
		// Without -Dencryption the string "2" is parsed; a non-numeric value throws
		// NumberFormatException before any connection is made.
		settings.encryption = Byte.parseByte(System.getProperty("encryption", "2"));
		try {
			TdsConnection connection = settings.connect();
			System.out.println("logged in, TDS level " + connection.getTdsVersion() + ", encryption "
					+ connection.encryptionMode + (connection.secureChannel != null ? " (TLS on)" : ""));
			if (args.length > 5) {
				ParameterSet set = new ParameterSet();
				// Positions follow the order of add: @id is position 1 and goes out as INTN, @name
				// is position 2 and goes out as NVARCHAR.
				set.add(new ParameterInfo("@id", 42, ParameterInfo.IN));
				set.add(new ParameterInfo("@name", "hello", ParameterInfo.IN));
				ObjectList sets = new ObjectList();
				sets.add(set);
				RpcRequest call = new RpcRequest(connection, connection.input, connection.output, args[5], false);
				call.init(sets, 0, false, 0, 0);
				call.send(null, connection.owner);
				System.out.println("called " + args[5] + "(@id=42, @name='hello'): done");
			}
		} catch (SQLException e) {
			// Server errors arrive linked through setNextException, so the loop prints the first
			// error and every one after it.
			for (SQLException s = e; s != null; s = s.getNextException()) {
				System.out.println("SQLException " + s.getErrorCode() + ": " + s.getMessage());
			}
		}
	}
}
