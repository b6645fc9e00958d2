package com.dalleno.jsweb.engineplugins;

import com.dalleno.jsweb.data.DataTable;
import com.dalleno.jsweb.data.FieldMapping;
import com.dalleno.jsweb.data.ResultMapper;
import com.dalleno.jsweb.script.ExpressionEvaluator;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 访问关系型数据库的插件 
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class JdbcPlugInForRhino {
	
	// Holds the connection opened by the current query call; it is replaced on each call and
	// closed in that call's finally block.
	private Connection connection = null;
	
	/** 数据库连接地址、用户和密码，由配置设置 */
	private String url;
	private String user;
	private String password;
	
	/**
	 * 查询数据库
	 * @param sql 需要执行的SQL语句或命令，其中的${...}会被替换为参数
	 * @param params 参数列表，某些时候可能是查询时需要的
	 * @param settings 映射的字段配置，为空时按列名生成
	 * @return 映射后的结果，出错时返回null
	 */
	public Object query(String sql,Map<String,Object> params,List<Map<String,Object>> settings){
		DataTable table = null;
		List<String> paramNames = new ArrayList<>();
		try {
			// Loads the MySQL driver class by name before connecting; if it is absent, the
			// exception is caught below and query returns null.
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			connection = DriverManager.getConnection(url, user, password);
			// For example, "select * from t where id=${id} and name=${name}" becomes "select *
			// from t where id=? and name=?", with paramNames filled as [id, name].
			String fixedSql = this.parameterizeSql(paramNames, sql);
			connection.setAutoCommit(false);
    		PreparedStatement ps=connection.prepareStatement(fixedSql); 
    		int i=1;
    		// Placeholders are bound in the order their names were collected, using JDBC's 1-based
    		// index, and each value comes from evaluating the name against params.
    		for(String name:paramNames){
    			Object p= this.evaluateExpression(params, name);
    			ps.setObject(i, p);
    			i+=1;
    		}
    		//执行语句
    		ResultSet rs =ps.executeQuery();
    		// Commits the transaction opened by turning off auto-commit; the rows are still read
    		// afterwards from the same result set.
    		connection.commit();
    		//解析查询的结果
    		ResultSetMetaData md = rs.getMetaData();
    		//获取所有列名
    		List<String> colNames = new ArrayList<>();
			// Column labels are used rather than names, so SQL aliases become the column names.
			for(int i2=1;i2<=md.getColumnCount();i2+=1)
				colNames.add(md.getColumnLabel(i2));
    		//获取所有的行
    		List<List<Object>> rows = new ArrayList<>();
    		while(rs.next()){
    			//添加一行记录
    			List<Object> cols = new ArrayList<>();
    			for(int i2=1;i2<=md.getColumnCount();i2+=1){
    				Object o = rs.getObject(i2);
    				// A CLOB is read fully into a String, starting from its 1-based first
    				// character.
    				if(o instanceof Clob){
    					Clob clob = (Clob) o;
    					o = clob.getSubString(1, (int) clob.length());
    				}
    				cols.add(o);
    			}
    			rows.add(cols);
    		}
    		//数据来源
    		table = new DataTable(colNames,rows);		
			//解析字段来源
    		List<FieldMapping> fields = parseSettings(settings);
			// With no settings, each column maps from a name with its underscores removed; for
			// example, "user_name" gives "username".
			if(fields.size()==0){fields = new ArrayList<>();
				for(String col:colNames){
					fields.add(new FieldMapping(col.replace("_", ""), col));
				}
			}
			ResultMapper mapper = new ResultMapper();
			Object o = mapper.map(table,fields);
			return o;
		} catch (Exception e) {e.printStackTrace();
			return null;
		} finally {
			// Closing the connection also closes its statement and result set.
			try {
				if(connection != null) connection.close();
			} catch (Exception e) {e.printStackTrace();
			}
		}
	}
	
	// A null settings list gives no fields, so query maps every column by its name.
	private List<FieldMapping> parseSettings(List<Map<String,Object>> settings){
		List<FieldMapping> fields = new ArrayList<>();
		if(settings == null) return fields;
		for(Map<String,Object> setting :settings)
			fields.add(parseSetting(setting));
		return fields;
	}
	
	// The field, property and type keys must be present, because a missing one throws
	// NullPointerException on toString. A subsettings List is parsed recursively into child
	// mappings, and any other value is ignored.
	private FieldMapping parseSetting(Map<String,Object> setting){
		//获取字段配置值
		String field = setting.get("field").toString();
		String property = setting.get("property").toString();
		String type = setting.get("type").toString();
		Object subsettings = setting.get("subsettings"); 
		FieldMapping mapping = new FieldMapping();
		//配置字段的值
		mapping.setField(field);
		mapping.setProperty(property);
		mapping.setType(type);
		if(subsettings instanceof List){
			for(Map subSetting:(List<Map>)subsettings){
				FieldMapping child = parseSetting(subSetting);
				mapping.getSubMappings().add(child);
			}
		}
		return mapping;
	}	
	private Object evaluateExpression(Map<String, Object> params,String exp){
		//获取取值的变量
		return ExpressionEvaluator.evaluate(exp, params);
	}
	
	/**
	 * 把SQL中的${name}替换为?，并按顺序收集参数名
	 */
	private String parameterizeSql(List<String> paramNames,String expression){
		paramNames.clear();
		StringBuilder sb = new StringBuilder();
		int currentIndex = 0;
		while (expression.indexOf("${", currentIndex) >= 0) {
			int p1 = expression.indexOf("${", currentIndex);
			// If a "${" has no closing "}", p2 is -1 and substring throws.
			int p2 = expression.indexOf("}", p1 + 2);
			sb.append(expression.substring(currentIndex, p1));
			sb.append("?");
			paramNames.add(expression.substring(p1 + 2, p2));
			currentIndex = p2 + 1;
		}
		// Adds the text after the last placeholder, or the whole string when there are none.
		sb.append(expression.substring(currentIndex));
		return sb.toString();
	}	
	
	// The url, user and password must be set before query is called, because it connects with
	// them.
	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setUser(String user) {
		this.user = user;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
}
