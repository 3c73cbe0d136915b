/*
 * Defines and creates the two tables behind ChannelDatabase2: tb_account for the logged-in user
 * and tb_openfire for chat-server settings. Each table gets eight spare text columns, data1 to
 * data8. Android's SQLiteOpenHelper calls onCreate on a fresh database, and onUpgrade or
 * onDowngrade when the stored version differs from the one passed in.
 */
package com.privivia.channel.unread;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库帮助类，用于创建和升级数据库
 **/
class DatabaseHelper2 extends SQLiteOpenHelper {

    public static final String SERVERNAME = "servername";//openfire配置信息表字段
    public static final String SERVER = "server";//openfire服务器地址
    public static final String PORT = "port";//openfire端口号
    public static final String STATIC_PORT = "static_port";//openfire的静态端口号
    public static final String TB_OPENFIRE = "tb_openfire";//openfire配置信息表名
    public static final String ID = "_id";//主键
    public static final String NICK_NAME = "nickname";//用户昵称
    public static final String IS_AUTO = "is_auto";//关于用户的信息表字段
    public static final String TYPE = "type";//登录方式
    public static final String EMAIL = "email";//email
    public static final String PASSWORD = "password";//用户密码字段
    public static final String ACCOUNT = "account";//用户账号字段
    public static final String LOGIN_TIME = "time";//最后登录时间
    public static final String UID = "uid";//用户的Uid字段
    public static final String DETAILS = "details";//用户的详情信息字段
    public static final String REFRESH_TOKEN = "refreshToken";//用户的refreshToken字段
    public static final String ACCESS_TOKEN = "accessToken";//用户的accessToken字段
    /**
     * This column and DATA_2 are not in onCreate's CREATE TABLE; they exist only because
     * addDataColumns appends data1 to data8.
     */
    public static final String DATA_1 = "data1";//用户的性别字段
    public static final String DATA_2 = "data2";//用户的头像字段
    /**
     * Number of spare columns that addDataColumns adds to each table.
     */
    public static final int MAX_DATA_NUM = 8;//预留字段个数

    public static final String TB_ACCOUNT = "tb_account";//登录用户信息表名

    public DatabaseHelper2(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //登录用户信息表
        db.execSQL("CREATE TABLE " + TB_ACCOUNT + "(" + ID + " text primary key, " + NICK_NAME + " text unique, "
                + IS_AUTO + " integer(2), " + TYPE + " integer(2), " + UID + " text, " + REFRESH_TOKEN + " text, "
                + ACCESS_TOKEN + " text, " + EMAIL + " text, " + DETAILS + " text, " + ACCOUNT + " text, " + PASSWORD + " text," + LOGIN_TIME + " long" + ")");
        // Adds data1 to data8 right after the create, which is where the sex and icon columns come
        // from.
        addDataColumns(db, TB_ACCOUNT);

        //openfire配置信息表
        db.execSQL("CREATE TABLE " + TB_OPENFIRE + "(" + SERVER + " text, " + SERVERNAME + " text," + PORT + " integer(6),"
                + STATIC_PORT + " text)");
        addDataColumns(db, TB_OPENFIRE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Checks only the target version: any target above 2 leaves both tables and their data
        // unchanged, while a target of 2 or lower drops and recreates them empty.
        if (newVersion <= 2) {
            try {
                db.execSQL("DROP TABLE IF EXISTS " + TB_ACCOUNT);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            try {
                db.execSQL("DROP TABLE IF EXISTS " + TB_OPENFIRE);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            onCreate(db);
        }
    }

    /**
     * The empty body replaces SQLiteOpenHelper's default, which throws on downgrade, so opening
     * with a lower version than the stored one keeps the file as is instead of failing.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //为表添加预留的data1~data8字段
    private void addDataColumns(SQLiteDatabase db, String tableName) {
        // columnNum runs from 0 to 7, so the added names are data1 through data8.
        for (int columnNum = 0; columnNum < MAX_DATA_NUM; columnNum++) {
            db.execSQL("ALTER TABLE " + tableName + " add column "
                    + " data" + (columnNum + 1) + " TEXT");

        }
    }

}
