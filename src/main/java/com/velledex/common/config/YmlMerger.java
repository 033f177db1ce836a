package com.velledex.common.config;

import com.velledex.utilities.paths.MoboPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;

import app.core.StatusRefresher;

/**
 * Merges YAML files into one. The files are read in the given order and each file's mappings are
 * merged into those read before: a key set in a later file replaces the value of an earlier one,
 * except that two mappings under the same key are merged key by key in the same way; lists and
 * plain values are replaced as a whole. An empty file adds nothing. The merge works on the YAML
 * nodes, so every value is written out as it was given (its text, quoting and tag).
 */
public class YmlMerger implements StatusRefresher {

	/**
	 * Merges the files into a new file.
	 * 
	 * @param outputName
	 *            name of the merged file, written to the user dir (to the working dir if that is not set up)
	 * @param filesToMerge
	 *            paths of the files to merge, in merge order
	 * @return the merged file
	 * @throws IOException
	 *             when a file cannot be read, is no YAML mapping, or the result cannot be written
	 */
	@Override
	public File mergeToFile(String outputName, String[] filesToMerge) throws IOException {
		MappingNode merged = new MappingNode(Tag.MAP, new ArrayList<NodeTuple>(), DumperOptions.FlowStyle.BLOCK);
		for (String path : filesToMerge) {
			MappingNode doc = load(path);
			if (doc != null) {
				merged = merge(merged, doc);
			}
		}

		File out = MoboPaths.USER_DIR.isInitialized() ? new File(MoboPaths.USER_DIR + outputName) : new File(outputName);
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		options.setWidth(Integer.MAX_VALUE);
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8)) {
			new Yaml(options).serialize(merged, writer);
		} catch (YAMLException e) {
			throw new IOException("Unable to write merged YML: file=" + out + ", error=" + e.getMessage(), e);
		}
		return out;
	}

	private static MappingNode load(String path) throws IOException {
		Node doc;
		try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
			doc = new Yaml().compose(reader);
		} catch (YAMLException e) {
			throw new IOException("Invalid YML: file=" + path + ", error=" + e.getMessage(), e);
		}
		if (doc == null) {
			return null;
		}
		if (!(doc instanceof MappingNode)) {
			throw new IOException("YML is not a mapping: file=" + path);
		}
		return (MappingNode) doc;
	}

	/**
	 * Returns a new mapping: the target's entries with the source's merged in. Neither argument is
	 * changed, so a mapping that the file refers to more than once (an alias) stays as it was.
	 */
	private static MappingNode merge(MappingNode target, MappingNode source) {
		List<NodeTuple> tuples = new ArrayList<>(target.getValue());
		for (NodeTuple entry : source.getValue()) {
			int i = indexOf(tuples, entry.getKeyNode());
			if (i < 0) {
				tuples.add(entry);
				continue;
			}
			Node old = tuples.get(i).getValueNode();
			Node value = entry.getValueNode();
			if (old instanceof MappingNode && value instanceof MappingNode) {
				value = merge((MappingNode) old, (MappingNode) value);
			}
			tuples.set(i, new NodeTuple(tuples.get(i).getKeyNode(), value));
		}
		return new MappingNode(target.getTag(), tuples, target.getFlowStyle());
	}

	private static int indexOf(List<NodeTuple> tuples, Node key) {
		if (!(key instanceof ScalarNode)) {
			return -1;
		}
		String name = ((ScalarNode) key).getValue();
		for (int i = 0; i < tuples.size(); i++) {
			Node k = tuples.get(i).getKeyNode();
			if (k instanceof ScalarNode && ((ScalarNode) k).getValue().equals(name)) {
				return i;
			}
		}
		return -1;
	}
}
