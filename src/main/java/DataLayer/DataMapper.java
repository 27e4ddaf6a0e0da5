/*
 * Reads and writes the two tables that hold learnt sentences and scored sentence pairs, opening a
 * new JDBC connection for every call and closing it through try-with-resources. createTables must
 * have run once before the other methods can find the tables. The insert methods batch every map
 * value into one executeBatch. The readers return rows ordered by the auto-increment id, so stored
 * order is kept. Database failures become CustomError everywhere except in getAllRelationScores,
 * which logs them and returns what it had read by then.
 */
package DataLayer;

import QuareNor.CustomError;
import QuareNor.SimilarityMatrix;

import com.google.common.collect.MapMaker;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the learnt sentences and the scored sentence pairs in a MySQL-type database. The system
 * properties db.url, db.user and db.password choose the database.
 */
public class DataMapper
{
    /**
     * The system properties are read anew on every call, so changing db.url at run time, as the
     * tests do, takes effect on the next call; the defaults apply only while a property is unset.
     */
    private static Connection getConnection() throws SQLException
    {
        return DriverManager.getConnection(
                System.getProperty("db.url", "jdbc:mysql://localhost:3306/quarenor"),
                System.getProperty("db.user", "quarenor"),
                System.getProperty("db.password", "quarenor"));
    }

    public static void createTables() throws CustomError
    {
        try (Connection connection = getConnection(); Statement statement = connection.createStatement())
        {
            // IF NOT EXISTS lets a repeated call leave existing tables and rows in place; utf8mb4
            // lets the TEXT columns keep four-byte characters such as emoji.
            statement.execute("CREATE TABLE IF NOT EXISTS Sentences (id INT AUTO_INCREMENT PRIMARY KEY, "
                    + "Sentence TEXT NOT NULL) CHARACTER SET utf8mb4");
            // There is no unique key on the pair, so storing the same pair twice keeps two rows,
            // and getAllRelationScores then keeps the Distance of the later one.
            statement.execute("CREATE TABLE IF NOT EXISTS WordMatrix (id INT AUTO_INCREMENT PRIMARY KEY, "
                    + "Str1 TEXT NOT NULL, Str2 TEXT NOT NULL, Distance DOUBLE NOT NULL) CHARACTER SET utf8mb4");
        }
        catch (SQLException ex)
        {
            throw new CustomError("failed creating the tables", ex);
        }
    }

    /**
     * Every stored sentence, keyed by its position from 0 in stored order.
     */
    public static Map<Integer, String> getAllStrings() throws CustomError
    {
        // The key is the map's size before the put, so keys run 0, 1, 2 in id order whatever the
        // stored ids are.
        Map<Integer, String> allStrings = new MapMaker().concurrencyLevel(2).makeMap();
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement("SELECT Sentence FROM Sentences ORDER BY id");
                ResultSet resultSet = statement.executeQuery())
        {
            while (resultSet.next())
            {
                // Three rows with ids 7, 8 and 9 come out under keys 0, 1 and 2.
                allStrings.put(allStrings.size(), resultSet.getString(1));
            }
        }
        catch (SQLException ex)
        {
            throw new CustomError("failed reading the sentences", ex);
        }
        return allStrings;
    }

    /**
     * Every stored pair under its first string, in stored order. A failure is logged and what was
     * read until then is returned.
     */
    public static LinkedHashMap<String, LinkedHashMap<String, Double>> getAllRelationScores()
    {
        LinkedHashMap<String, LinkedHashMap<String, Double>> relationScores = new LinkedHashMap<>();
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement("SELECT Str1, Str2, Distance FROM WordMatrix ORDER BY id");
                ResultSet resultSet = statement.executeQuery())
        {
            while (resultSet.next())
            {
                // A repeated Str1 reuses its inner map, and a repeated Str1/Str2 pair overwrites
                // the earlier Distance; LinkedHashMap at both levels keeps first-seen order.
                relationScores.computeIfAbsent(resultSet.getString(1), k -> new LinkedHashMap<>())
                        .put(resultSet.getString(2), resultSet.getDouble(3));
            }
        }
        catch (SQLException ex)
        {
            // The exception is logged without a message and not rethrown, so an unreachable
            // database and an empty table both give an empty map.
            Logger.getLogger(DataMapper.class.getName()).log(Level.SEVERE, null, ex);
        }
        return relationScores;
    }

    /**
     * Only the map's values are stored, in its iteration order; the keys are not written. An empty
     * map sends an empty batch and adds no rows.
     */
    public static void InsertMYSQLStrings(ConcurrentMap<Integer, String> str) throws CustomError
    {
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement("INSERT INTO Sentences (Sentence) VALUES (?)"))
        {
            for (String str1 : str.values())
            {
                statement.setString(1, str1);
                statement.addBatch();
            }
            statement.executeBatch();
        }
        catch (SQLException ex)
        {
            throw new CustomError("failed storing the sentences", ex);
        }
    }

    public static void insertSementicMatrixes(ConcurrentMap<Integer, SimilarityMatrix> matrixUpdateList) throws CustomError
    {
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement("INSERT INTO WordMatrix (Str1, Str2, Distance) VALUES (?, ?, ?)"))
        {
            // Each matrix becomes one row, with its score taken from getDistance; the map keys are
            // not stored.
            for (SimilarityMatrix SMX : matrixUpdateList.values())
            {
                statement.setString(1, SMX.getPrimaryString());
                statement.setString(2, SMX.getSecondaryString());
                statement.setDouble(3, SMX.getDistance());
                statement.addBatch();
            }
            statement.executeBatch();
        }
        catch (SQLException ex)
        {
            throw new CustomError("failed storing the scores", ex);
        }
    }
}
