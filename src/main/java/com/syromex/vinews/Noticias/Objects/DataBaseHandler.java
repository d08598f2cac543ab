/*
 * Stores the news app's data in an SQLite database named syromex at schema version 1, with tables
 * for modules, sections, news items and favourites. Most write methods open the helper's writable
 * connection, run one insert, update or delete, and close it again. Reads use a separate read-only
 * connection. openDataBase must open that connection before getData is called, and close shuts
 * both connections. dropTables empties modules, sections and news by recreating them but leaves
 * favourites in place, so a content refresh keeps the user's saved items.
 */
package com.syromex.vinews.Noticias.Objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHandler extends SQLiteOpenHelper {

    /**
     * Folder that holds the database file. It is static, so every instance shares it and each
     * constructor call rewrites it. openDataBase appends DB_NAME to it.
     */
    private static String DB_PATH = "/data/data/com.syromex.vinews/databases/";

    /**
     * The helper and openDataBase both use this file name, so both connections reach the same
     * file.
     */
    private static final String DB_NAME = "syromex";

    /**
     * Read-only connection that only openDataBase sets and only getData uses. It stays null until
     * openDataBase runs.
     */
    private SQLiteDatabase sqLiteDatabase;

    public DataBaseHandler(Context context) {
        // Version 1 goes to the helper. onCreate runs only when the file does not exist yet, and
        // onUpgrade runs only if this number is raised.
        super(context, DB_NAME, null, 1);
        // Replaces the default folder with the one the platform really uses for this app. The
        // trailing slash is needed because openDataBase puts DB_NAME straight after it, as in
        // folder + "/" + "syromex".
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
    }

    /**
     * Runs once, on the first writable open of a fresh file, inside the helper's transaction.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Cria as tabelas dependentes e a tabela de favoritos
        criaTabelasDependentes(db);

        // Favourites keep a full copy of each article's fields, not a reference to noticias, so
        // they survive dropTables rebuilding noticias.
        db.execSQL("CREATE TABLE favoritos (" +
                "_id INTEGER PRIMARY KEY, " +
                "id_seccao INTEGER, " +
                "id_noticia TEXT, " +
                "title TEXT, " +
                "link TEXT, " +
                "author TEXT, " +
                "strapline TEXT, " +
                "lead TEXT, " +
                "pretitle TEXT, " +
                "imagecredits TEXT, " +
                "imagecaption TEXT, " +
                "content_url TEXT, " +
                "thumbnail_url TEXT, " +
                "video_url TEXT, " +
                "video_title TEXT, " +
                "video_thumbnail TEXT, " +
                "category TEXT, " +
                "encoded TEXT, " +
                "pubdate TEXT, " +
                "selected BOOLEAN DEFAUL FALSE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    /**
     * Both onCreate and dropTables call this, so a rebuild gives the same schema as a fresh
     * install. In modulos the caller supplies _id. In seccoes and noticias, SQLite assigns _id as
     * the next rowid.
     */
    private void criaTabelasDependentes(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE modulos (" +
                "_id INTEGER PRIMARY KEY, " +
                "name TEXT, " +
                "type TEXT)");

        // ready has no declared type, so it keeps the "0" string that addSeccao writes or the 1
        // that updateSeccao writes.
        db.execSQL("CREATE TABLE seccoes (" +
                "_id INTEGER PRIMARY KEY, " +
                "id_modulo INTEGER, " +
                "name TEXT, " +
                "url TEXT, " +
                "ready)");

        db.execSQL("CREATE TABLE noticias (" +
                "_id INTEGER PRIMARY KEY, " +
                "id_seccao INTEGER, " +
                "id_noticia TEXT, " +
                "title TEXT, " +
                "link TEXT, " +
                "author TEXT, " +
                "strapline TEXT, " +
                "lead TEXT, " +
                "pretitle TEXT, " +
                "imagecredits TEXT, " +
                "imagecaption TEXT, " +
                "content_url TEXT, " +
                "thumbnail_url TEXT, " +
                "video_url TEXT, " +
                "video_title TEXT, " +
                "video_thumbnail TEXT, " +
                "category TEXT, " +
                "encoded TEXT, " +
                "pubdate TEXT, " +
                "selected BOOLEAN DEFAUL FALSE)");
    }

    public void dropTables()
    {
        SQLiteDatabase db = null;
        try
        {
            db = this.getWritableDatabase();
        } catch (SQLiteException ex)
        {

        }

        // If the writable connection fails to open, the exception is swallowed, db stays null and
        // the method does nothing.
        if (db != null)
        {
            // Apaga as tabelas dependentes
            db.execSQL("DROP TABLE IF EXISTS modulos");
            db.execSQL("DROP TABLE IF EXISTS seccoes");
            db.execSQL("DROP TABLE IF EXISTS noticias");

            // Tables are recreated before closing so that later inserts find them.
            criaTabelasDependentes(db);

            db.close();
        }
    }

    /*************************************************** MODULOS ******************************************************/

    public void addModulo(int id, String name, String type)
    {
        // Inserts a module with the caller's _id. SQLiteDatabase.insert reports a failure such as
        // a duplicate _id by returning -1, not by throwing. Because that result is not checked, a
        // duplicate module is silently not stored.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name);
        values.put("type", type);

        // Insere o registo na tabela
        db.insert("modulos", null, values);

        db.close();
    }

    /*************************************************** SECCOES ******************************************************/

    public void addSeccao(int id_modulo, String name, String url)
    {
        // No _id is supplied, so each call adds a new row even when the name and url already
        // exist. Each new section starts with ready set to "0".
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id_modulo", id_modulo);
        values.put("name", name);
        values.put("url", url);
        values.put("ready", "0");

        // Insere o registo na tabela
        db.insert("seccoes", null, values);

        db.close();
    }

    public int updateSeccao(int seccao)
    {
        // Marks one section as ready, and SQLite stores Boolean true as 1. Returns the number of
        // rows changed: 1 when a section with that _id exists, 0 when none does.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("ready", true);

        // Actualiza o registo na tabela
        // Retorna o numero de linhas afectadas
        int done = db.update(
                "seccoes",      // Tabela
                values,         // Valores
                "_id = ?",      // Condicao
                new String[]{
                        String.valueOf(seccao)
                });            // Valores

        return done;
    }

    /*************************************************** NOTICIAS ******************************************************/

    public void addNoticia(String id_noticia, int id_seccao, String title, String link, String author, String strapline,
                           String lead, String pretitle, String imagecredits, String imagecaption, String content_url,
                           String thumbnail_url, String video_url, String video_title, String video_thumbnail, String category,
                           String encoded, String pubdate)
    {
        // Each call adds a new row. Nothing makes id_noticia unique, so an article inserted twice
        // appears twice. The selected column is not written.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id_noticia", id_noticia);
        values.put("id_seccao", id_seccao);
        values.put("title", title);
        values.put("link", link);
        values.put("author", author);
        values.put("strapline", strapline);
        values.put("lead", lead);
        values.put("pretitle", pretitle);
        values.put("imagecredits", imagecredits);
        values.put("imagecaption", imagecaption);
        values.put("content_url", content_url);
        values.put("thumbnail_url", thumbnail_url);
        values.put("video_url", video_url);
        values.put("video_title", video_title);
        values.put("video_thumbnail", video_thumbnail);
        values.put("category", category);
        values.put("encoded", encoded);
        values.put("pubdate", pubdate);

        // Insere o registo na tabela
        db.insert("noticias", null, values);

        db.close();
    }

    /*************************************************** FAVORITOS ******************************************************/
    public void addFavorite(String id_noticia, int id_seccao, String title, String link, String author, String strapline,
                           String lead, String pretitle, String imagecredits, String imagecaption, String content_url,
                           String thumbnail_url, String video_url, String video_title, String video_thumbnail, String category,
                           String encoded, String pubdate)
    {
        // Writes the same columns as addNoticia, but into favoritos, which dropTables leaves
        // untouched.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id_noticia", id_noticia);
        values.put("id_seccao", id_seccao);
        values.put("title", title);
        values.put("link", link);
        values.put("author", author);
        values.put("strapline", strapline);
        values.put("lead", lead);
        values.put("pretitle", pretitle);
        values.put("imagecredits", imagecredits);
        values.put("imagecaption", imagecaption);
        values.put("content_url", content_url);
        values.put("thumbnail_url", thumbnail_url);
        values.put("video_url", video_url);
        values.put("video_title", video_title);
        values.put("video_thumbnail", video_thumbnail);
        values.put("category", category);
        values.put("encoded", encoded);
        values.put("pubdate", pubdate);

        // Insere o registo na tabela
        db.insert("favoritos", null, values);

        db.close();
    }

    public void deleteFavorite(String id_noticia)
    {
        // Removes every favourites row whose id_noticia matches, so duplicates added by
        // addFavorite all go at once. An unknown id deletes nothing.
        SQLiteDatabase db = this.getWritableDatabase();

        // Elimina o registo na tabela
        db.delete("favoritos", "id_noticia = ?", new String[]{
                id_noticia
        });
        db.close();
    }




    /**
     * Runs raw SQL on the read-only connection, binding each ? in order to selectionArgs. Any
     * exception is swallowed and null is returned, including the one raised when openDataBase has
     * not been called. Callers must check for null and close the cursor they receive.
     */
    public Cursor getData(String sql, String[] selectionArgs){
        Cursor result = null;
        try {
            result = sqLiteDatabase.rawQuery(sql, selectionArgs);
        } catch (Exception e) {
        }
        return result;
    }

    // Abre uma conexao com a base de dados
    public void openDataBase() throws SQLException {
        // Abre a BD apenas para leitura
        sqLiteDatabase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
    }

    @Override
    public synchronized void close() {
        // Closes the read-only connection first, then the helper's own connection.
        if (sqLiteDatabase != null)
            sqLiteDatabase.close();
        super.close();
    }

}
