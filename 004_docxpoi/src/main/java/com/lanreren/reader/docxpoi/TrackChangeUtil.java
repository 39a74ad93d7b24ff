package com.lanreren.reader.docxpoi;

import javax.xml.namespace.QName;

import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;

public final class TrackChangeUtil {
	private static final String W_NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
	private static final QName  W_DEL        = new QName(W_NS, "del");
	private static final QName  W_MOVE_FROM  = new QName(W_NS, "moveFrom");

	/**
	 * True when the run holds deleted text or lies inside w:del or w:moveFrom. A null run gives
	 * false.
	 */
	public static boolean isDeletedOrMoved(XWPFRun run) {
		if (run == null) return false;
		CTR ctr = run.getCTR();
		if (ctr == null) return false;

		// 1) deletion w/o moving: <w:r><w:delText>…</w:delText></w:r>
		if (!ctr.getDelTextList().isEmpty() || !ctr.getDelInstrTextList().isEmpty()) {
			return true;
		}

		// check for ancestors <w:del> or <w:moveFrom> around/above this <w:r>
		try (XmlCursor cur = ctr.newCursor()) {
			// make sure the cursor is on a start token
			if (!cur.isStart()) cur.toParent();

			// walk up until Document/Body
			do {
				// Non-start tokens are skipped; continue still moves up through toParent in the
				// loop condition.
				if (!cur.isStart()) continue;
				QName qn = cur.getName();
				if (W_DEL.equals(qn) || W_MOVE_FROM.equals(qn)) {
					return true;
				}
			} while (cur.toParent());
		}
		return false;
	}
}
