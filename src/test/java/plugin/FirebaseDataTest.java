/*
 * Drives the database and storage plugins from Lua and checks the callbacks they run, in order.
 * Each test calls recordEvents, passes callbacks made by rec with a label, and compares the
 * comma-joined list from awaitEvents(n), whose entries read as the label followed by what the
 * callback received.
 */
package plugin;

import br.com.draderex.love.GameTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * plugin.firebase_database and plugin.firebase_storage.
 */
public class FirebaseDataTest extends GameTestCase {
	@Test
	public void valueWatchSeesWritesAndRemovalsUntilRemoved() {
		recordEvents();
		lua("db = require('plugin.firebase_database') id = db.addValueWatch({'scores', 'ana'}, rec('value'))"
				+ " db.writeValue({'scores', 'ana'}, 42, rec('written')) db.writeValue({'scores'}, nil, rec('removed'))");
		// A new watch fires at once with nil, then with 42 on the write, then the write's own
		// callback gets nil. Writing nil to the parent scores removes the child too, so the watch
		// sees nil before the removal's callback.
		assertEquals("value nil, value 42, written nil, value nil, removed nil", awaitEvents(5));

		lua("db.removeWatch(id) db.writeValue({'scores', 'ana'}, 7, rec('again'))");
		// awaitEvents counts from the start of the test, so the sixth entry is the only one added
		// here: the removed watch no longer reports 7.
		assertEquals("again nil", awaitEvents(6).split(", ")[5]);
		// Removing an id that is already removed does not raise.
		assertTrue((Boolean) lua("return pcall(db.removeWatch, id)"));
		// A path part that is not a string, here true, raises.
		assertFalse((Boolean) lua("return pcall(db.writeValue, {'scores', true}, 1, rec('bad'))"));
	}

	@Test
	public void childWatchSeesAddedChangedAndRemovedChildren() {
		recordEvents();
		lua("nop = function() end db = require('plugin.firebase_database') db.writeValue({'rooms'}, {a = 1}, nop) db.addChildWatch({'rooms'}, rec('child'))"
				+ " db.writeValue({'rooms', 'b'}, {open = true}, nop) db.writeValue({'rooms', 'a'}, 2, nop)"
				+ " db.writeValue({'rooms', 'b'}, nil, nop)");
		String events = awaitEvents(4);
		// Child a, written before the watch, is reported as added first. Table values print as
		// table: and an address, hence the \w+, and a removal carries the child's last value.
		assertTrue(events, events.matches("child added a 1, child added b table: \\w+, child changed a 2, child removed b table: \\w+"));
	}

	@Test
	public void pushAndWriteValueAnswersANewKeyThatSortsByTime() {
		recordEvents();
		lua("db = require('plugin.firebase_database') db.pushAndWriteValue({'log'}, 'first', rec('pushed'))"
				+ " db.pushAndWriteValue({'log'}, 'second', rec('pushed'))");
		String[] events = awaitEvents(2).split(", ");
		String first = events[0].split(" ")[1];
		String second = events[1].split(" ")[1];
		// The key is the second word of each entry, 20 characters long, and the later push sorts
		// after the earlier one.
		assertTrue(events[0].endsWith(" nil") && first.length() == 20 && first.compareTo(second) < 0);
		lua("db.addValueWatch({'log', '" + second + "'}, rec('value'))");
		assertEquals("value second", awaitEvents(3).split(", ")[2]);
	}

	@Test
	public void storageSavesLoadsAndDeletes() {
		recordEvents();
		lua("st = require('plugin.firebase_storage') st.init() st.save('saves/slot1', 'level=3', rec('saved'))"
				+ " st.load('saves/slot1', rec('loaded')) st.delete('saves/slot1', rec('deleted')) st.load('saves/slot1', rec('missing'))");
		assertEquals("saved true, loaded true level=3, deleted true, missing false Object does not exist at location.", awaitEvents(4));
	}
}
