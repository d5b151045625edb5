/*
 * Tests the ActiveRecord mapping on a two-table schema. Shelf has a String label and a cursor over
 * its volumes; Volume has an Integer label and a reference to its shelf. Every test uses a Helper
 * on shelves.db at version 1, and shelve saves a shelf before a volume that points at it. The last
 * test reopens the file at version 2 to reach the upgrade hook.
 */
package com.fenlarex.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActiveRecordTest {

    public static class Shelf extends ActiveRecord {
        @DbColumn public String label;
        /**
         * Not annotated as a column; the tests expect select to fill it with a cursor over this
         * shelf's volumes.
         */
        public OneToManyCursor<Volume> volumes;
    }

    public static class Volume extends ActiveRecord {
        /**
         * Same column name as Shelf.label but an Integer, so reading both tables checks that each
         * class maps its own type.
         */
        @DbColumn public Integer label;
        /**
         * cascadeSetNull makes deleting the referenced shelf clear this field, which the refresh
         * test checks.
         */
        @DbColumn(cascadeSetNull = true) public Shelf shelf;
    }

    static class Helper extends DatabaseHelper {
        int upgradedFrom;

        Helper(int version) {
            super(RuntimeEnvironment.getApplication(), "shelves.db", version, Shelf.class, Volume.class);
        }

        @Override
        public void afterActiveRecordTablesUpgraded(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Keeping the old version lets the test tell that the hook ran and which version it
            // upgraded from.
            upgradedFrom = oldVersion;
        }
    }

    private Helper helper = new Helper(1);

    @After
    public void closeDatabase() {
        helper.close();
    }

    private Volume shelve(SQLiteDatabase db, Shelf shelf) throws Exception {
        shelf.label = "Poetry";
        // The shelf is saved first so that it has a row for the volume to reference.
        shelf.save(db);
        Volume volume = new Volume();
        volume.label = 7;
        volume.shelf = shelf;
        volume.save(db);
        return volume;
    }

    @Test
    public void recordsWithASameNamedColumnOfAnotherTypeAreBothRead() throws Exception {
        SQLiteDatabase db = helper.getWritableDatabase();
        shelve(db, new Shelf());

        List<Shelf> shelves = new Shelf().selectAll(db);
        List<Volume> volumes = new Volume().selectAll(db);
        assertEquals("Poetry", shelves.get(0).label);
        assertEquals(Integer.valueOf(7), volumes.get(0).label);
    }

    @Test
    public void aShelfsVolumesAreOpenOnceCounted() throws Exception {
        SQLiteDatabase db = helper.getWritableDatabase();
        shelve(db, new Shelf());

        List<Shelf> shelves = new Shelf().selectAll(db);
        Shelf shelf = shelves.get(0);
        assertEquals(1, shelf.volumes.getCount());
        assertFalse(shelf.volumes.isClosed());
        // The volumes cursor is still open after the select, so the test releases it itself.
        shelf.volumes.releaseResources();
    }

    @Test
    public void aVolumeRefreshedAfterItsShelfIsDeletedHasNoShelf() throws Exception {
        SQLiteDatabase db = helper.getWritableDatabase();
        Shelf shelf = new Shelf();
        Volume volume = shelve(db, shelf);

        shelf.delete(db);
        volume.refresh(db);
        assertNull(volume.shelf);
    }

    @Test
    public void anUpgradeRunsTheHookAfterTheTablesAreUpgraded() {
        helper.getWritableDatabase();
        helper.close();
        // Opening version 2 over the version-1 file runs the upgrade and then the hook, which must
        // see 1 as the old version.
        helper = new Helper(2);
        helper.getWritableDatabase();
        assertEquals(1, helper.upgradedFrom);
    }
}
