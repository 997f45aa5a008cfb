/*
 * Turns the readable sources into the binary packs that MainCanvas.loadResource reads. main
 * gathers every entry into a map from pack name to entry index to bytes: texts.txt fills l0_0, and
 * each line of resources.txt becomes one PNG, MIDI, map or sprite entry. Slot lines define the
 * sprite specs for the 148 slots in r5, and r6:142 gets the table of their ids. pack then writes
 * each map as a header of offsets followed by the entry bytes, one file per pack name.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Build step: writes the packs that MainCanvas.loadResource reads (l0_0, r1 ... r6) from the
 * readable sources in src/main/packs. Usage: java PackBuilder.java SOURCE_DIR OUTPUT_DIR
 */
public class PackBuilder {
	public static void main(String[] args) throws IOException {
		File source = new File(args[0]);
		File output = new File(args[1]);
		output.mkdirs();
		Map<String, TreeMap<Integer, byte[]>> packs = new TreeMap<>();
		TreeMap<Integer, byte[]> texts = new TreeMap<>();
		// Each line is "index<TAB>text", and writeUTF stores the text after a two-byte length.
		for (String line : lines(new File(source, "texts.txt"))) {
			int tab = line.indexOf('\t');
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeUTF(line.substring(tab + 1));
			texts.put(Integer.parseInt(line.substring(0, tab)), bytes.toByteArray());
		}
		packs.put("l0_0", texts);
		String[] defaultSlot = null;
		TreeMap<Integer, String[]> slots = new TreeMap<>();
		for (String line : lines(new File(source, "resources.txt"))) {
			// Fields are split on runs of whitespace, and the first field is either "slot" or
			// "pack:index".
			String[] f = line.split("\\s+");
			if (f[0].equals("slot")) {
				String[] spec = java.util.Arrays.copyOfRange(f, 2, f.length);
				// Any slot number without its own line takes the spec given under "*".
				if (f[1].equals("*")) {
					defaultSlot = spec;
				} else {
					slots.put(Integer.parseInt(f[1]), spec);
				}
				continue;
			}
			String[] id = f[0].split(":");
			byte[] entry;
			// Any type word other than png, midi or map is treated as a sprite, and its spec is
			// the fields after the type.
			switch (f[1]) {
			case "png":
				// The fields are width, height and a hex RGB colour.
				entry = png(Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4], 16));
				break;
			case "midi":
				entry = midi();
				break;
			case "map":
				entry = map(new File(source, f[2]));
				break;
			default:
				entry = sprite(java.util.Arrays.copyOfRange(f, 2, f.length));
			}
			// A later line with the same pack and index replaces the earlier one.
			packs.computeIfAbsent(id[0], k -> new TreeMap<>()).put(Integer.parseInt(id[1]), entry);
		}
		// Slot sprites live in r5 at their slot number; r6:142 lists 148 resource ids for slots 1-148.
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream tableOut = new DataOutputStream(table);
		for (int slot = 1; slot <= 148; slot++) {
			String[] spec = slots.getOrDefault(slot, defaultSlot);
			packs.computeIfAbsent("r5", k -> new TreeMap<>()).put(slot, sprite(spec));
			// The pack number goes in the high 16 bits and the entry in the low 16 bits, so slot 3
			// becomes 5 << 16 | 3 = 327683.
			tableOut.writeInt(5 << 16 | slot);
		}
		// This replaces any r6:142 that resources.txt defined.
		packs.get("r6").put(142, table.toByteArray());
		// TreeMap iteration writes the packs in name order.
		for (Map.Entry<String, TreeMap<Integer, byte[]>> pack : packs.entrySet()) {
			Files.write(new File(output, pack.getKey()).toPath(), pack(pack.getValue()));
		}
	}

	private static List<String> lines(File file) throws IOException {
		List<String> result = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			// Empty lines and lines starting with # are skipped in every source file.
			if (!line.isEmpty() && !line.startsWith("#")) {
				result.add(line);
			}
		}
		return result;
	}

	// Total length, entry count, one start offset per entry; missing entries are empty.
	private static byte[] pack(TreeMap<Integer, byte[]> entries) throws IOException {
		// Gaps count as entries, so keys {0, 2} give a count of 3. An empty map makes lastKey
		// throw.
		int count = entries.lastKey() + 1;
		// The header is two ints plus one int per entry. With entries 0 (10 bytes) and 2 (5
		// bytes), count is 3, offset is 20, the offsets written are 20, 30 and 30, and the total
		// is 35.
		int offset = 8 + count * 4;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int total = offset;
		for (byte[] entry : entries.values()) {
			total += entry.length;
		}
		out.writeInt(total);
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			// Offsets are absolute from the pack start, and an entry ends where the next offset or
			// the total begins.
			out.writeInt(offset + body.size());
			byte[] entry = entries.getOrDefault(i, new byte[0]);
			body.write(entry);
		}
		body.writeTo(out);
		return bytes.toByteArray();
	}

	private static byte[] png(int width, int height, int colour) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The image gets a one-pixel black border with the colour inside.
				boolean edge = x == 0 || y == 0 || x == width - 1 || y == height - 1;
				image.setRGB(x, y, edge ? 0 : colour);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	// A type 0 MIDI file with one track that holds only its end.
	private static byte[] midi() {
		return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0 };
	}

	// Frame count, then per frame: ms, colour (RGB 5-5-5), anchor x, anchor y, width, height.
	// Odd frames are a shade darker, so that an animation shows.
	private static byte[] sprite(String[] spec) throws IOException {
		// The spec is frames, ms per frame, width, height and hex colour, then optional anchor x
		// and y.
		int frames = Integer.parseInt(spec[0]);
		int width = Integer.parseInt(spec[2]);
		int height = Integer.parseInt(spec[3]);
		int colour = Integer.parseInt(spec[4], 16);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(frames);
		for (int i = 0; i < frames; i++) {
			int shade = i % 2 == 0 ? 0 : 3;
			// The top five bits of each 8-bit channel are kept, so 0xFF8000 gives r 31, g 16, b 0.
			// Odd frames are clamped at zero, giving 28, 13 and 0.
			int r = Math.max(0, (colour >> 19 & 31) - shade);
			int g = Math.max(0, (colour >> 11 & 31) - shade);
			int b = Math.max(0, (colour >> 3 & 31) - shade);
			out.writeShort(Integer.parseInt(spec[1]));
			out.writeShort(r << 10 | g << 5 | b);
			// With no anchor given, the sprite is anchored at its centre.
			out.writeShort(spec.length > 5 ? Integer.parseInt(spec[5]) : width / 2);
			out.writeShort(spec.length > 6 ? Integer.parseInt(spec[6]) : height / 2);
			out.writeShort(width);
			out.writeShort(height);
		}
		return bytes.toByteArray();
	}

	// The node count, ten shorts per node 1..count-1, the decorations, then the tile grid.
	private static byte[] map(File file) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		List<String[]> nodes = new ArrayList<>();
		List<String[]> decorations = new ArrayList<>();
		List<String[]> rows = new ArrayList<>();
		String[] tiles = null;
		int count = 0;
		// The line kinds are "nodes N", "node" (fields 2-11 are used), "decoration a b c", "tiles
		// columns rows", and tile rows (all fields after the first).
		for (String line : lines(file)) {
			String[] f = line.split("\\s+");
			if (f[0].equals("nodes")) {
				count = Integer.parseInt(f[1]);
			} else if (f[0].equals("node")) {
				nodes.add(f);
			} else if (f[0].equals("decoration")) {
				decorations.add(f);
			} else if (f[0].equals("tiles")) {
				tiles = f;
			} else {
				rows.add(f);
			}
		}
		out.writeShort(count);
		// Node lines are used in file order for nodes 1 to count-1, and node 0 is never written.
		// GameWorld.loadTiles reads them back in this same order.
		for (int node = 1; node < count; node++) {
			for (int field = 2; field < 12; field++) {
				out.writeShort(Integer.parseInt(nodes.get(node - 1)[field]));
			}
		}
		// GameWorld.loadTiles stores decorations in a 60-int array, which is 20 decorations of
		// three shorts each.
		out.writeShort(decorations.size());
		for (String[] decoration : decorations) {
			for (int i = 1; i < 4; i++) {
				out.writeShort(Integer.parseInt(decoration[i]));
			}
		}
		out.writeShort(Integer.parseInt(tiles[1]));
		out.writeShort(Integer.parseInt(tiles[2]));
		for (String[] row : rows) {
			for (int i = 1; i < row.length; i++) {
				// writeByte keeps only the low eight bits of each tile value.
				out.writeByte(Integer.parseInt(row[i]));
			}
		}
		return bytes.toByteArray();
	}
}
