package com.bradetec.mf.framework.directory.storage.fs;

import com.bradetec.mf.common.config.impl.EntityName;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

//
// Makes the file writes between begin and end one transaction: when it fails, the files it
// rewrote or removed get their old contents back and the files it created are removed.
// Files are named by entity names below the storage root ("<directory>/<file name>").
//
final class FSTransactionManager {

	private File m_root;
	private int m_depth = 0;

	// file -> its contents before the transaction
	private HashMap m_oldFiles = new HashMap();
	// files the transaction created
	private ArrayList m_newFiles = new ArrayList();

	FSTransactionManager(File root)
	{
		m_root = root;
	}

	// Transactions nest; only the outermost one commits or rolls back.
	void begin()
	{
		m_depth++;
	}

	void end(boolean commit)
	{
		if (--m_depth > 0) {
			return;
		}

		if (!commit) {
			rollback();
		}
		m_oldFiles.clear();
		m_newFiles.clear();
	}

	// The file is about to be rewritten or removed: keep its contents, the first time only.
	void deleteElement(EntityName fileEntity) throws IOException
	{
		File file = getFile(fileEntity.getName());
		if (!m_oldFiles.containsKey(file) && !m_newFiles.contains(file)) {
			m_oldFiles.put(file, Files.readAllBytes(file.toPath()));
		}
	}

	// The file is about to be created.
	void newElement(String fileEntityName)
	{
		File file = getFile(fileEntityName);
		if (!m_oldFiles.containsKey(file)) {
			m_newFiles.add(file);
		}
	}

	private void rollback()
	{
		for (int i = 0; i < m_newFiles.size(); i++) {
			((File)m_newFiles.get(i)).delete();
		}

		Iterator it = m_oldFiles.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			File file = (File)entry.getKey();
			try {
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), (byte[])entry.getValue());
			}
			catch (IOException e) {
				System.err.println("Could not restore " + file.getPath() + ": " + e.toString());
			}
		}
	}

	private File getFile(String entityName)
	{
		return new File(m_root, entityName.substring(1));
	}
}
