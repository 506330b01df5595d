/*
 * Checks two null-aware equality conditions against a real Postgres database. Each case builds a
 * one-row common table expression from literal values, counts the rows that pass the condition and
 * compares that count, 0 or 1, with the expected one. The cases expect bothNullOrEq to match when
 * both sides are equal or both are null. They expect fieldIsNullOrEqualsValue to also match
 * whenever the field alone is null. The database and service are created once for the class and
 * shared by all String, Integer and LocalDateTime cases.
 */
package integration.rbacdb.orm;

import static io.confluent.rbacdb.orm.NullConsideringEqConditions.bothNullOrEq;
import static io.confluent.rbacdb.orm.NullConsideringEqConditions.fieldIsNullOrEqualsValue;
import static org.jooq.impl.DSL.count;
import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.select;
import static org.jooq.impl.DSL.val;

import io.confluent.rbacdb.orm.WhiteBoxRbacOrmDbService;
import io.confluent.security.rbac.RbacRoles;

import java.time.LocalDateTime;

import javax.management.MalformedObjectNameException;

import org.jooq.Allow;
import org.jooq.DSLContext;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.PostgresDbTestBed;

/**
 * The field("field1", ...) references and the from("a") table name go through jOOQ's plain-SQL
 * API, which its plain-SQL checker rejects unless this annotation is present.
 */
@Allow.PlainSQL
public class NullConsideringEqConditionsTest {

    private PostgresDbTestBed postgresDbTestBed;
    private WhiteBoxRbacOrmDbService rbacOrmDbService;
    private RbacRoles rbacRoles;

    /**
     * The database is set up first because the service is built from its URL, user and password.
     */
    @BeforeClass
    public void setup() throws MalformedObjectNameException {
        postgresDbTestBed = new PostgresDbTestBed();
        postgresDbTestBed.setupDb();
        rbacOrmDbService =
                new WhiteBoxRbacOrmDbService(postgresDbTestBed.getDbUrl(), postgresDbTestBed.getDbUser(),
                        postgresDbTestBed.getDbPass(), false, 3);
    }

    /**
     * Teardown runs in the reverse order of setup: the service is closed before the database is
     * removed.
     */
    @AfterClass
    public void teardown() throws Exception {
        rbacOrmDbService.close();
        postgresDbTestBed.teardownDb();
    }

    /**
     * Each row holds the first value, the second value, the expected row count and the Java type,
     * which val() uses so that a null literal still gets a SQL type.
     */
    @DataProvider
    public Object[][] bothNullOrEqValues() {
        // The same instance is used on both sides of a case, so the equal pairs compare the same
        // value after binding.
        LocalDateTime now = LocalDateTime.now();
        // A fixed timestamp that differs from now, for the unequal and one-sided null cases.
        LocalDateTime then = LocalDateTime.parse("2021-07-20T07:34:12");
        return new Object[][]{
                {"abc", "abc", 1, String.class},
                {"abc", "xyz", 0, String.class},
                {"abc", null, 0, String.class},
                {null, "abc", 0, String.class},
                {null, null, 1, String.class},
                {123, 123, 1, Integer.class},
                {123, 789, 0, Integer.class},
                {123, null, 0, Integer.class},
                {null, 123, 0, Integer.class},
                {null, null, 1, Integer.class},
                {now, now, 1, LocalDateTime.class},
                {now, then, 0, LocalDateTime.class},
                {now, null, 0, LocalDateTime.class},
                {null, now, 0, LocalDateTime.class},
                {null, null, 1, LocalDateTime.class}
        };
    }

    /**
     * Both sides are columns of the single row. For example, {null, null, 1} gives two null
     * columns, the condition holds and count() returns 1.
     */
    @Test(dataProvider = "bothNullOrEqValues")
    public <T> void testBothNullOrEqFields(T field1, T field2, int expected, Class<T> fieldType) {
        DSLContext dsl = rbacOrmDbService.getDSLContext();
        // SQL WHERE drops rows whose condition is NULL. A plain = with either side null would
        // therefore give 0, but the null/null cases expect 1.
        int actual = dsl.with("a").as(
                select(val(field1, fieldType).as("field1"),
                        val(field2, fieldType).as("field2"))).
                select(count()).from("a").
                where(bothNullOrEq(field("field1", fieldType), field("field2", fieldType))).
                fetchOne().
                value1();
        Assert.assertEquals(actual, expected);
    }

    /**
     * Reuses the same rows, but the second value is passed as a plain Java value instead of a
     * column, so the expected counts do not change.
     */
    @Test(dataProvider = "bothNullOrEqValues")
    public <T> void testBothNullOrEqFieldValue(T field1, T value, int expected, Class<T> fieldType) {
        DSLContext dsl = rbacOrmDbService.getDSLContext();
        int actual = dsl.with("a").as(
                select(val(field1, fieldType).as("field1"))).
                select(count()).from("a").
                where(bothNullOrEq(field("field1", fieldType), value)).
                fetchOne().
                value1();
        Assert.assertEquals(actual, expected);
    }

    /**
     * Differs from bothNullOrEqValues only where the field is null and the value is not, as in
     * {null, "abc"}: here it expects 1, not 0. A non-null field with a null value, as in {"abc",
     * null}, still expects 0.
     */
    @DataProvider
    public Object[][] fieldIsNullOrMatchesValues() {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime then = LocalDateTime.parse("2021-07-20T07:34:12");
        return new Object[][]{
                {"abc", "abc", 1, String.class},
                {"abc", "xyz", 0, String.class},
                {"abc", null, 0, String.class},
                {null, "abc", 1, String.class},
                {null, null, 1, String.class},
                {123, 123, 1, Integer.class},
                {123, 789, 0, Integer.class},
                {123, null, 0, Integer.class},
                {null, 123, 1, Integer.class},
                {null, null, 1, Integer.class},
                {now, now, 1, LocalDateTime.class},
                {now, then, 0, LocalDateTime.class},
                {now, null, 0, LocalDateTime.class},
                {null, now, 1, LocalDateTime.class},
                {null, null, 1, LocalDateTime.class}
        };
    }

    /**
     * Only the field is a column; the value goes straight into the condition.
     */
    @Test(dataProvider = "fieldIsNullOrMatchesValues")
    public <T> void testFieldIsNullOrMatches(T field1, T value, int expected, Class<T> fieldType) {
        DSLContext dsl = rbacOrmDbService.getDSLContext();
        int actual = dsl.with("a").as(
                select(val(field1, fieldType).as("field1"))).
                select(count()).from("a").
                where(fieldIsNullOrEqualsValue(field("field1", fieldType), value)).
                fetchOne().
                value1();
        Assert.assertEquals(actual, expected);
    }
}
