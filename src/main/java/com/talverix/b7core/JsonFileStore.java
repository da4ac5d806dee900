/*
 * Keeps one JsonObject per store name in "<storageDir>/<name>.json". The constructor loads it into
 * data, callers change data, and saveData rewrites the whole file from it. storageDir is static
 * and shared by all stores, so it must be set before any instance is built or saved. A missing or
 * empty file yields an empty object.
 */
package com.talverix.b7core;

import com.talverix.b7core.json.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class JsonFileStore {

    public static String storageDir = null;

    private String fileName = null;

    public JsonObject data;

    public JsonFileStore() {
        // With no name given, the store uses the file "ShopApplication.json".
        this.fileName = "ShopApplication";
        this.data = this.loadData();
    }

    public JsonFileStore( String _fileName ){
        this.fileName = _fileName;
        this.data = this.loadData();
    }

    private JsonObject loadData(){
        // 读取文件
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        File file = new File( JsonFileStore.storageDir + "/" + this.fileName + ".json" );
        // A file that does not exist yet starts the store with an empty object, without opening
        // anything.
        if ( file.exists() == false ){
            return new JsonObject();
        } else {
            try {
                reader = new BufferedReader(new FileReader(file));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line gets the platform line separator back, so the text passed to
                    // JsonObject keeps its line breaks plus one trailing separator.
                    sb.append(line).append(System.getProperty("line.separator"));
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                }
            }
            // Covers both an empty file and a read that failed before any line arrived, so
            // JsonObject is never given empty text.
            if (sb.length() == 0) {
                return new JsonObject();
            }
            return new JsonObject(sb.toString());
        }
    }

    /**
     * Synchronized on the instance, so two saves of the same store do not interleave. append=false
     * truncates the file before writing data.toString().
     */
    public synchronized void saveData() {

        FileWriter writer = null;
        try {
            File file = new File(new StringBuilder().append(JsonFileStore.storageDir).append('/').append(this.fileName).append(".json").toString());
            writer = new FileWriter(file, false);
            writer.append(this.data.toString());
            writer.flush();
        } catch (IOException e) {
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
