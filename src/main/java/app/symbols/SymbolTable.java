package app.symbols;

import java.io.PrintStream;

/**
 * Hash table of declared identifiers with chained buckets.
 */
final class SymbolTable {
	/**
	 * The maximum permitted number of symbol table entries.
	 */
	static final int ENTRIES_MAX = 1024;

	/**
	 * The number of symbol hash buckets.
	 */
	static final int BUCKETS_MAX = ENTRIES_MAX;

	/**
	 * The number of elements currently present.
	 */
	private int size;

	/**
	 * Bucket heads followed by the links of the entry slots. Entries use this offset to refer to their successor;
	 * -1 ends a chain.
	 */
	private int[] links;

	/**
	 * The first free location in {@link #links}, or -1 if the table is full.
	 */
	private int freeHead;

	/**
	 * The entries stored in this {@link SymbolTable}.
	 */
	private Identifier[] entries;

	SymbolTable() {
		links = new int[BUCKETS_MAX + ENTRIES_MAX];
		entries = new Identifier[ENTRIES_MAX];
		reset();
	}

	/**
	 * Requires freeHead >= 0. Takes the first free slot and puts it at the front of the bucket
	 * chain. freeHead must advance before links[pos] is overwritten.
	 */
	private void insert(int hash, Identifier item) {
		int pos = freeHead;
		freeHead = links[freeHead];
		links[pos] = links[hash];
		links[hash] = pos;
		entries[pos - BUCKETS_MAX] = item;
		++size;
		if (Main.verbose) {
			System.out.print("declare ");
			item.printTo(System.out);
			System.out.println();
		}
	}

	/**
	 * ref is the predecessor link (a bucket head or an entry slot), so its successor is removed.
	 * The freed slot goes to the front of the free list.
	 */
	private Identifier unlink(int ref) {
		int next = links[ref];
		links[ref] = links[next];
		links[next] = freeHead;
		freeHead = next;
		Identifier result = entries[next - BUCKETS_MAX];
		entries[next - BUCKETS_MAX] = null;
		--size;
		if (Main.verbose) {
			System.out.print("undeclare ");
			result.printTo(System.out);
			System.out.println();
		}
		return result;
	}


	final Identifier find(Identifier item) {
		// floorMod keeps the bucket in 0..BUCKETS_MAX-1 even for a negative hashCode, e.g. -1 maps
		// to 1023.
		int hash = IntMath.floorMod(item.hashCode(), BUCKETS_MAX);
		for (int ref = links[hash]; ref >= 0; ref = links[ref]) {
			if (item.isSameAs(entries[ref - BUCKETS_MAX]))
				return entries[ref - BUCKETS_MAX];
		}
		return null;
	}


	/**
	 * Inserts <code>item</code> into this symbol table.
	 * If the same identifier already exists in this symbol table, or the table is full, a warning is emitted.
	 *
	 * @param item the new symbol table entry
	 * @return <code>item</code>
	 * @throws IllegalArgumentException if <code>item == null</code>, i.e. this symbol table does not permit
	 * declaring a <code>null</code> value
	 */
	final Identifier declare(Identifier item) {
		if (item == null)
			throw new IllegalArgumentException("null identifier");
		if (find(item) != null) {
			PrintStream out;
			(out = Main.warningStream()).print("identifier ");
			item.printTo(out);
			out.println(" already declared");
			return item;
		}
		if (freeHead < 0) {
			Main.warningStream().println("too many identifiers");
			return item;
		}
		insert(IntMath.floorMod(item.hashCode(), BUCKETS_MAX), item);
		return item;
	}

	/**
	 * Removes <code>item</code> from this symbol table.
	 * If it is not declared, a warning is emitted.
	 *
	 * @param item the identifier to remove
	 * @return the removed element equal to <code>item</code>, or <code>null</code>
	 */
	final Identifier undeclare(Identifier item) throws Exception {
		int ref, hash = IntMath.floorMod(item.hashCode(), BUCKETS_MAX);
		// Walks by predecessor so a match can be unlinked in place.
		for (ref = hash; links[ref] >= 0; ref = links[ref]) {
			if (item.isSameAs(entries[links[ref] - BUCKETS_MAX]))
				return unlink(ref);
		}
		PrintStream out;
		(out = Main.warningStream()).print("identifier ");
		item.printTo(out);
		out.println(" not declared");
		return null;
	}


	final void reset() {
		int i;
		for (i = BUCKETS_MAX - 1; i >= 0; --i)
			links[i] = -1;
		// Entry slots are chained into the free list in ascending order, and the last one ends it.
		links[BUCKETS_MAX + ENTRIES_MAX - 1] = -1;
		for (i = BUCKETS_MAX + ENTRIES_MAX - 2; i >= BUCKETS_MAX; --i)
			links[i] = i + 1;
		freeHead = BUCKETS_MAX;
		for (i = ENTRIES_MAX - 1; i >= 0; --i)
			entries[i] = null;
		size = 0;
	}
}
