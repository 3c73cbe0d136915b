/*
 * Persists the chat-server settings and the single logged-in account in a local SQLite database
 * reached through DatabaseHelper2. A lazily created singleton holds one helper. Every public
 * method brackets its work with openDatabase and release, which count active users and close the
 * helper when the count falls to zero. Saves replace the whole table inside a transaction, so each
 * table holds at most one row. Account writes then call clearAccount on the application object,
 * except updateSex, which sets the value on the cached account instead.
 */
package com.privivia.channel.unread;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.AccountBean;
import com.privivia.channel.bean.OpenfireBean;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.CipherUtil;
import com.privivia.channel.utils.LogUtils;

/***
 * 数据库操作帮助类
 **/
public class ChannelDatabase2 {
    //openfire默认密码
    private static final String DEFAULT_PAS = "YOUR_OPENFIRE_PASSWORD";
    //用户密码加解密的密钥
    private static final String PAS_KEY_W = "YOUR_PASSWORD_CIPHER_KEY";

    /**
     * Built on the first getInstance call and kept for the rest of the process.
     */
    private static ChannelDatabase2 instance = null;
    private DatabaseHelper2 helper;
    public String DATABASE_NAME = "channelDB.db";
    /**
     * Passed to the helper as the schema version; DatabaseHelper2.onUpgrade only rebuilds tables
     * when the new version is 2 or lower, so at 8 an upgrade keeps existing rows.
     */
    public static int DATABASE_VERSION = 8;
    /**
     * Set by openDatabase and reused across calls until the helper closes it.
     */
    private SQLiteDatabase database;

    private ChannelDatabase2() {
        helper = new DatabaseHelper2(SApplication.getInstance(), DATABASE_NAME, DATABASE_VERSION);
        openCount = 0;
    }

    /**
     * Synchronized so that two threads finding instance null at the same moment cannot each build
     * a helper.
     */
    public static synchronized ChannelDatabase2 getInstance() {
        if (instance == null) {
            instance = new ChannelDatabase2();
        }
        return instance;
    }

    /**
     * Counts callers between openDatabase and release: two overlapping loads raise it to 2, and
     * the helper closes only when the second one releases and it drops back to 0.
     */
    private static int openCount = 0;
    /**
     * Must follow exactly one earlier openDatabase call; closing the helper also closes the shared
     * database, which is why openDatabase checks isOpen.
     */
    private synchronized void release() {
        openCount--;

        if (0 == openCount) {
            helper.close();
        }
    }

    private synchronized void openDatabase() {
        openCount++;
        // Needed after release has closed the helper, because the field still holds the closed
        // instance rather than null.
        if (database == null || !database.isOpen()) {
            database = helper.getWritableDatabase();
        }
    }

    /**
     * Always returns a non-null bean; with an empty table or a query error, its fields stay at
     * their defaults.
     */
    public OpenfireBean loadOpenfire() {
        OpenfireBean bean = new OpenfireBean();
        Cursor cursor = null;
        openDatabase();
        try {
            cursor = database.query(DatabaseHelper2.TB_OPENFIRE, null, null, null, null, null, null);
            // On a fresh cursor, moveToNext lands on the first row, and only that row is read.
            if (cursor.moveToNext()) {
                bean.setPort(cursor.getInt(cursor.getColumnIndex(DatabaseHelper2.PORT)));
                bean.setServer(cursor.getString(cursor.getColumnIndex(DatabaseHelper2.SERVER)));
                bean.setServerName(cursor.getString(cursor.getColumnIndex(DatabaseHelper2.SERVERNAME)));
                bean.setStaticPort(cursor.getString(cursor.getColumnIndex(DatabaseHelper2.STATIC_PORT)));

                // The password is not read from the row: the local starts as null, so every loaded
                // row gets DEFAULT_PAS.
                String password = null;
                if (null == password)
                    password = DEFAULT_PAS;
                bean.setPassword(password);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            // Balances the openDatabase call above even when the query throws.
            release();
        }
        return bean;
    }

    /**
     * A null bean is logged and ignored before any database work, so no open count is taken.
     */
    public void saveOpenfire(OpenfireBean openfireBean) {
        if (null == openfireBean) {
            LogUtils.logError("saveOpenfireInfo增加openfire信息到数据库失败,openfireBean 为NULL");
            return;
        }
        openDatabase();
        database.beginTransaction();
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper2.PORT, openfireBean.getPort());
        values.put(DatabaseHelper2.SERVER, openfireBean.getServer());
        values.put(DatabaseHelper2.SERVERNAME, openfireBean.getServerName());
        values.put(DatabaseHelper2.STATIC_PORT, openfireBean.getStaticPort());

        try {
            // Delete and insert share one transaction; if either throws, setTransactionSuccessful
            // is skipped and endTransaction rolls back, leaving the previous row in place.
            database.delete(DatabaseHelper2.TB_OPENFIRE, null, null);
            database.insert(DatabaseHelper2.TB_OPENFIRE, null, values);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logError("saveOpenfireInfo增加openfire信息到数据库失败,e:" + e.getMessage() + ", time:" + System.currentTimeMillis());
        } finally {
            database.endTransaction();
            release();
        }
    }

    /**
     * Returns null when the table is empty, the cursor is null, or an error occurs before a row is
     * read; an error after the bean is made, such as a non-numeric data1, returns a bean with only
     * default fields.
     */
    public AccountBean loadAccount() {
        AccountBean bean = null;
        Cursor cursor = null;
        openDatabase();
        try {
            cursor = database.query(DatabaseHelper2.TB_ACCOUNT, null, null,
                    null, null, null, "time desc");
            if (null == cursor) {
                return bean;
            }
            if (cursor.moveToFirst()) {
                bean = new AccountBean();
                String account = cursor.getString(cursor.getColumnIndex(DatabaseHelper2.ACCOUNT));
                String pasd = cursor.getString(cursor.getColumnIndex(DatabaseHelper2.PASSWORD));
                String nickname = cursor.getString(cursor.getColumnIndex(DatabaseHelper2.NICK_NAME));
                String email = cursor.getString(cursor.getColumnIndex(DatabaseHelper2.EMAIL));
                String uid = cursor.getString(cursor.getColumnIndex(DatabaseHelper2.UID));
                String id = cursor.getString(cursor.getColumnIndex(DatabaseHelper2.ID));
                String details = cursor.getString(cursor.getColumnIndex(DatabaseHelper2.DETAILS));
                String refreshToken = cursor.getString(cursor.getColumnIndex(DatabaseHelper2.REFRESH_TOKEN));
                String accessToken = cursor.getString(cursor.getColumnIndex(DatabaseHelper2.ACCESS_TOKEN));
                String gender = cursor.getString(cursor.getColumnIndex(DatabaseHelper2.DATA_1));
                String userIcon = cursor.getString(cursor.getColumnIndex(DatabaseHelper2.DATA_2));

                int value = cursor.getInt(cursor.getColumnIndex(DatabaseHelper2.IS_AUTO));
                int type = cursor.getInt(cursor.getColumnIndex(DatabaseHelper2.TYPE));
                // Sex lives in the text column data1; saveAccount writes an int there, so it comes
                // back as a digit string such as "1" and is parsed here.
                if (!AppUtils.isEmptyString(gender)) {
                    bean.setSex(Integer.parseInt(gender));
                }
                bean.setAccount(account);
                // Only non-empty stored passwords are decrypted with PAS_KEY_W; null or "" is
                // copied as is, and "" is what saveAccount stores when encryption fails.
                if (!AppUtils.isEmptyString(pasd)) {
                    String password = CipherUtil.decrypt(PAS_KEY_W, pasd);
                    bean.setPassword(password);
                } else {
                    bean.setPassword(pasd);
                }
                bean.setUserIcon(userIcon);
                bean.setUid(uid);
                bean.setId(id);
                bean.setEmail(email);
                bean.setNickName(nickname);
                // Any stored value other than 1 means auto-login is off.
                bean.setAuto(value == 1 ? true : false);
                bean.setType(type);
                bean.setDetails(details);
                bean.setRefreshToken(refreshToken);
                bean.setAccessToken(accessToken);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
            release();
        }
        return bean;
    }

    /**
     * Replaces whatever account is stored with this one; bean must not be null, since its getters
     * run before any check.
     */
    public void saveAccount(AccountBean bean) {
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper2.ID, bean.getId());
        values.put(DatabaseHelper2.UID, bean.getUid());
        values.put(DatabaseHelper2.EMAIL, bean.getEmail());
        values.put(DatabaseHelper2.TYPE, bean.getType());
        values.put(DatabaseHelper2.DETAILS, bean.getDetails());

        values.put(DatabaseHelper2.REFRESH_TOKEN, bean.getRefreshToken());
        values.put(DatabaseHelper2.ACCESS_TOKEN, bean.getAccessToken());

        values.put(DatabaseHelper2.NICK_NAME, bean.getNickName());
        values.put(DatabaseHelper2.ACCOUNT, bean.getAccount());
        values.put(DatabaseHelper2.DATA_1, bean.getSex());
        values.put(DatabaseHelper2.DATA_2, bean.getUserIcon());
        try {
            // If encryption throws, the catch stores an empty password and auto-login 0, so the
            // saved account has neither a password nor auto-login.
            String pasd = CipherUtil.encrypt(PAS_KEY_W,
                    bean.getPassword());
            values.put(DatabaseHelper2.PASSWORD, pasd);
            values.put(DatabaseHelper2.IS_AUTO,
                    bean.isAuto() ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
            values.put(DatabaseHelper2.PASSWORD, "");
            values.put(DatabaseHelper2.IS_AUTO,
                    0);
        }
        // Stamped here so that loadAccount's "time desc" ordering treats this as the newest login.
        values.put(DatabaseHelper2.LOGIN_TIME, System.currentTimeMillis());
        openDatabase();
        database.beginTransaction();
        try {
            // Emptying the table first also prevents clashes on the primary-key _id column and the
            // unique nickname column.
            database.delete(DatabaseHelper2.TB_ACCOUNT, null, null);
            database.insert(DatabaseHelper2.TB_ACCOUNT, null, values);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            release();
        }
        // Runs even when the insert threw and the transaction was rolled back.
        SApplication.getInstance().clearAccount();
    }

    /**
     * Updates the row whose _id matches the cached account; with no stored account the id is
     * empty and no row changes.
     */
    public void updateAutoLogin(boolean value) {
        ContentValues values = new ContentValues();
        try {
            values.put(DatabaseHelper2.IS_AUTO, value ? 1 : 0);
            openDatabase();
            try {
                database.update(DatabaseHelper2.TB_ACCOUNT, values,
                        "_id=?", new String[]{SApplication.getInstance().getAccountId()});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        SApplication.getInstance().clearAccount();
    }

    /**
     * Targets the row whose _id equals the cached account's id; if the cached account is null, the
     * resulting exception is thrown inside the inner try, so release still runs.
     */
    public void updateUserIcon(String iconurl) {
        ContentValues values = new ContentValues();
        try {
            values.put(DatabaseHelper2.DATA_2, iconurl);
            openDatabase();
            try {
                database.update(DatabaseHelper2.TB_ACCOUNT, values,
                        "_id=?", new String[]{SApplication.getInstance().getAccount().getId()});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        SApplication.getInstance().clearAccount();
    }

    /**
     * Uses the same row matching and error handling as updateUserIcon, applied to the nickname
     * column.
     */
    public void updateNickName(String nickName) {
        ContentValues values = new ContentValues();
        try {
            values.put(DatabaseHelper2.NICK_NAME, nickName);
            openDatabase();
            try {
                database.update(DatabaseHelper2.TB_ACCOUNT, values, "_id=?", new String[]{SApplication.getInstance().getAccount().getId()});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        SApplication.getInstance().clearAccount();
    }

    /**
     * Writes the value to data1, then sets it on the cached account instead of clearing it; that
     * last step runs even when the update failed.
     */
    public void updateSex(int sex) {
        ContentValues values = new ContentValues();
        try {
            values.put(DatabaseHelper2.DATA_1, sex);
            openDatabase();
            try {
                database.update(DatabaseHelper2.TB_ACCOUNT, values,
                        "_id=?", new String[]{SApplication.getInstance().getAccount().getId()});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        SApplication.getInstance().getAccount().setSex(sex);
    }

    /**
     * Matches on the account column rather than _id and blanks the password, both tokens and the
     * auto-login flag, keeping the rest of the row; a null account does nothing, not even a
     * clearAccount call.
     */
    public void clearCredentials(AccountBean account) {
        if (null != account) {
            ContentValues values = new ContentValues();
            values.put(DatabaseHelper2.PASSWORD, "");
            values.put(DatabaseHelper2.REFRESH_TOKEN, "");
            values.put(DatabaseHelper2.ACCESS_TOKEN, "");
            values.put(DatabaseHelper2.IS_AUTO, 0);
            openDatabase();
            try {
                database.update(DatabaseHelper2.TB_ACCOUNT, values,
                        "account=?", new String[]{account.getAccount()});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                release();
            }
            SApplication.getInstance().clearAccount();
        }
    }

    /**
     * Tolerates null because loadAccount can reach its finally block before the query returns a
     * cursor.
     */
    private void closeCursor(Cursor cursor) {
        if (null != cursor) {
            cursor.close();
        }
    }
}
