/*
 * Stand-in for the Oracle server, where no Oracle database can be had. The JDBC driver of URLs
 * jdbc:oraclestub:<data script>: each connection opens a new in-memory HSQLDB database in Oracle
 * syntax mode, runs oracle-stub-schema.sql and then the data script, and hands each statement to
 * HSQLDB, turning the Oracle forms that HSQLDB lacks into its own: (+) outer joins into ANSI joins,
 * and named binds (:name) into positional ones cast to the type of the value bound. A missing table
 * or procedure fails as on Oracle, with ORA-00942 or ORA-06550.
 */
package hr.selsano.dbmon.stubs;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.OldOracleJoinBinaryExpression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;

import org.hsqldb.jdbc.JDBCDriver;

public class OracleStubDriver implements Driver {

	private static final String PREFIX = "jdbc:oraclestub:";

	// A quoted literal, or a named bind outside one
	private static final Pattern NAMED = Pattern.compile("'[^']*'|(?<![:\\w]):([A-Za-z]\\w*)");

	private static final AtomicInteger databases = new AtomicInteger();

	static {

		System.setProperty("hsqldb.method_class_names", OracleStubDriver.class.getName() + ".*");

		try {

			DriverManager.registerDriver(new OracleStubDriver());

		} catch (SQLException e) {

			throw new ExceptionInInitializerError(e);

		}

	}

	/**
	 * DBMS_SYSTEM.GET_ENV: the value of an environment variable of this process, null when unset.
	 */
	public static void getEnv(String var, String[] val) {

		val[0] = System.getenv(var);

	}

	public Connection connect(String url, Properties info) throws SQLException {

		if (!acceptsURL(url)) return null;

		Connection connection = JDBCDriver.getConnection("jdbc:hsqldb:mem:oraclestub" + databases.incrementAndGet() + ";sql.syntax_ora=true;sql.regular_names=false", new Properties());

		try (Statement statement = connection.createStatement()) {

			runScript(statement, new String(OracleStubDriver.class.getResourceAsStream("/oracle-stub-schema.sql").readAllBytes(), StandardCharsets.UTF_8));
			runScript(statement, Files.readString(Path.of(url.substring(PREFIX.length()))));

		} catch (IOException e) {

			throw new SQLException("Cannot read " + e.getMessage(), e);

		}

		return (Connection) wrap(connection, Connection.class);

	}

	private static void runScript(Statement statement, String script) throws SQLException {

		for (String sql : script.replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\n|$)")) {

			if (!sql.isBlank()) statement.execute(sql);

		}

	}

	/**
	 * Hands each call on to HSQLDB, after turning the statement's Oracle forms into HSQLDB's.
	 */
	private static Object wrap(Object target, Class<?> type) {

		return Proxy.newProxyInstance(OracleStubDriver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {

			String name = method.getName();

			if (args != null && args.length > 0 && args[0] instanceof String && (name.startsWith("prepare") || name.startsWith("execute"))) {

				args[0] = ansiJoins((String) args[0]);

				if (name.equals("prepareStatement") && args.length == 1 && NAMED.matcher((String) args[0]).results().anyMatch(bind -> bind.group(1) != null)) {

					return bindLater((Connection) target, (String) args[0]);

				}

			}

			Object result = invoke(target, method, args);

			return name.equals("createStatement") ? wrap(result, Statement.class) : result;

		});

	}

	private static Object invoke(Object target, Method method, Object[] args) throws Throwable {

		try {

			return method.invoke(target, args);

		} catch (InvocationTargetException e) {

			// HSQLDB's "user lacks privilege or object not found"
			if (e.getCause() instanceof SQLException && ((SQLException) e.getCause()).getErrorCode() == -5501) {

				if (method.getName().equals("prepareCall")) {

					throw new SQLSyntaxErrorException("ORA-06550: " + e.getCause().getMessage(), "65000", 6550, e.getCause());

				}

				throw new SQLSyntaxErrorException("ORA-00942: table or view does not exist", "42000", 942, e.getCause());

			}

			throw e.getCause();

		}

	}

	/**
	 * The statement with its named binds as positional ones, cast to the types of the values.
	 */
	private static String namedBinds(String sql, Map<Integer, Object[]> values) {

		StringBuilder positional = new StringBuilder();
		Matcher matcher = NAMED.matcher(sql);
		int index = 0;

		while (matcher.find()) {

			if (matcher.group(1) == null) {

				matcher.appendReplacement(positional, Matcher.quoteReplacement(matcher.group()));

			} else {

				Object[] bind = values.get(++index);
				Object value = bind == null || ((Method) bind[0]).getName().equals("setNull") ? null : ((Object[]) bind[1])[1];
				String type = value instanceof java.util.Date ? "TIMESTAMP" : value instanceof Number ? "DECIMAL(38,10)" : "VARCHAR(4000)";

				matcher.appendReplacement(positional, "CAST(? AS " + type + ")");

			}

		}

		return matcher.appendTail(positional).toString();

	}

	/**
	 * A prepared statement that keeps the values bound and prepares the positional statement at
	 * its first other call, when the values' types are known.
	 */
	private static PreparedStatement bindLater(Connection connection, String sql) {

		Map<Integer, Object[]> values = new TreeMap<Integer, Object[]>();
		PreparedStatement[] prepared = new PreparedStatement[1];

		return (PreparedStatement) Proxy.newProxyInstance(OracleStubDriver.class.getClassLoader(), new Class<?>[] { PreparedStatement.class }, (proxy, method, args) -> {

			if (method.getName().startsWith("set") && args != null && args.length > 1 && args[0] instanceof Integer) {

				values.put((Integer) args[0], new Object[] { method, args });

				return null;

			}

			if (prepared[0] == null) {

				prepared[0] = (PreparedStatement) invoke(connection, Connection.class.getMethod("prepareStatement", String.class), new Object[] { namedBinds(sql, values) });

				for (Object[] bind : values.values()) ((Method) bind[0]).invoke(prepared[0], (Object[]) bind[1]);

			}

			return invoke(prepared[0], method, args);

		});

	}

	/**
	 * Turns Oracle's (+) outer joins into ANSI joins, in the statement and its subqueries.
	 */
	private static String ansiJoins(String sql) throws SQLException {

		if (!sql.contains("(+)")) return sql;

		try {

			Select select = (Select) CCJSqlParserUtil.parse(sql);
			ansiJoins(select.getPlainSelect());

			return select.toString();

		} catch (JSQLParserException e) {

			throw new SQLSyntaxErrorException("ORA-00900: invalid SQL statement", "42000", 900, e);

		}

	}

	private static void ansiJoins(PlainSelect select) {

		List<FromItem> items = new ArrayList<FromItem>(List.of(select.getFromItem()));

		if (select.getJoins() != null) select.getJoins().forEach(join -> items.add(join.getFromItem()));

		items.stream().filter(item -> item instanceof ParenthesedSelect).forEach(item -> ansiJoins(((ParenthesedSelect) item).getPlainSelect()));

		// The conditions with (+), by the table they make optional, and the others
		Map<String, Expression> outer = new HashMap<String, Expression>();
		List<Expression> where = new ArrayList<Expression>();

		for (Expression condition : conditions(select.getWhere(), new ArrayList<Expression>())) {

			OldOracleJoinBinaryExpression join = condition instanceof OldOracleJoinBinaryExpression ? (OldOracleJoinBinaryExpression) condition : null;

			if (join == null || join.getOldOracleJoinSyntax() == OldOracleJoinBinaryExpression.NO_ORACLE_JOIN) {

				where.add(condition);

			} else {

				// a(+) = b is a right join: a's table is the optional one
				Column optional = (Column) (join.getOldOracleJoinSyntax() == OldOracleJoinBinaryExpression.ORACLE_JOIN_RIGHT ? join.getLeftExpression() : join.getRightExpression());
				join.setOldOracleJoinSyntax(OldOracleJoinBinaryExpression.NO_ORACLE_JOIN);
				outer.merge(optional.getTable().getName(), join, AndExpression::new);

			}

		}

		if (outer.isEmpty()) return;

		// The tables that every row needs come first, the optional ones are left joined to them
		items.sort(Comparator.comparing(item -> outer.containsKey(name(item))));

		List<Join> joins = new ArrayList<Join>();

		for (FromItem item : items.subList(1, items.size())) {

			Join join = new Join();
			join.setRightItem(item);

			if (outer.containsKey(name(item))) {

				join.setLeft(true);
				join.setOnExpression(outer.get(name(item)));

			} else {

				join.setCross(true);

			}

			joins.add(join);

		}

		select.setFromItem(items.get(0));
		select.setJoins(joins);
		select.setWhere(where.stream().reduce(AndExpression::new).orElse(null));

	}

	private static String name(FromItem item) {

		return item.getAlias() == null ? item.toString() : item.getAlias().getName();

	}

	private static List<Expression> conditions(Expression expression, List<Expression> conditions) {

		if (expression instanceof AndExpression) {

			conditions(((AndExpression) expression).getLeftExpression(), conditions);
			conditions(((AndExpression) expression).getRightExpression(), conditions);

		} else if (expression != null) {

			conditions.add(expression);

		}

		return conditions;

	}

	public boolean acceptsURL(String url) {

		return url != null && url.startsWith(PREFIX);

	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {

		return new DriverPropertyInfo[0];

	}

	public int getMajorVersion() {

		return 1;

	}

	public int getMinorVersion() {

		return 0;

	}

	public boolean jdbcCompliant() {

		return false;

	}

	public Logger getParentLogger() {

		return Logger.getLogger(OracleStubDriver.class.getName());

	}

}
