package com.velledex.common.objectstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velledex.utilities.exceptions.NotFoundException;

import java.sql.SQLException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.account.Account2;
import datasource.DatabaseHelper;
import managers.AccountManager;
import objectstore.ObjectStoreException;

/**
 * The object store's accounts as the graph builds them (ObjectStoreManager over AccountManagerSql
 * on accountmanager.db): an account is saved, loaded and deleted, and a failing query comes back
 * as the store's ObjectStoreException carrying SQLite's error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ObjectStoreAccountTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AccountManager accounts = new ObjectStoreManager(null,
            new AccountManagerSql(new DatabaseHelper(context, new AccountManagerDatabaseDefinition(), null))).getAccountManager();

    @Test
    public void anAccountIsSavedLoadedAndDeleted() throws Exception {
        Account2 account = new Account2(42);
        account.setUrl("http://www.example.com/");
        account.setChunkSize(1024);
        accounts.createObject(account);

        Account2 loaded = accounts.getByUid(42);
        assertEquals(account.getUrl(), loaded.getUrl());
        assertEquals(1024, loaded.getChunkSize());
        assertEquals(1, accounts.getAll().length);

        accounts.deleteObject(loaded);
        assertThrows(NotFoundException.class, () -> accounts.getByUid(42));
        assertThrows(NotFoundException.class, () -> accounts.deleteObject(loaded));
    }

    @Test
    public void aFailingQueryIsReportedAsAnObjectStoreException() throws Exception {
        accounts.getAll();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("accountmanager.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("drop table account");
        db.close();

        ObjectStoreException e = assertThrows(ObjectStoreException.class, () -> accounts.getByUid(42));
        assertTrue(e.getCause() instanceof SQLException);
        assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("no such table"));
    }
}
