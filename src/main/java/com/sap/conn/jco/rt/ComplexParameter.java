/*
 * Carries a structure or table record over RFC as a UTF-8 XML document. The constructor estimates
 * the transfer size from the record's metadata and current values, and getEstimatedNumBytes
 * reports that estimate until a real byte count has been recorded. Sending goes through getBytes
 * or sendXmlDataStream, both of which serialize the record with XMLWriter and record the actual
 * size. Receiving needs the order receiveXmlDataStarted, then setXmlBytes for each chunk, then
 * receiveXmlDataFinished, because the later steps use the parser created by the first.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.XMLParserException;
import com.sap.conn.jco.util.FastBufferedWriter;
import com.sap.conn.jco.util.XRfcOutputStream;
import com.sap.conn.rfc.api.IRfcComplexParameter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcGetRc;

import java.nio.charset.StandardCharsets;

abstract class ComplexParameter extends StructureParameter implements IRfcComplexParameter {

	AbstractRecord complexParameter;

	/**
	 * Running total built by estimateNumBytes, or the 8192 cap once a non-flat nested record is
	 * found.
	 */
	int estimatedNumBytes = 0;

	XRfcParser parser;

	ComplexParameter(AbstractRecord complexParameter, String name, int index, byte[] flags,
			int sentCodepageType) {

		super(name, index, flags);
		this.complexParameter = complexParameter;
		estimateNumBytes(sentCodepageType);
	}


	/**
	 * Ermittelt die Anzahl der voraussichtlich zu transportierenden Bytes fuer die serielle XML
	 * Darstellung mit zugrunde liegenden xml-Element
	 */
	private void estimateNumBytes(int sentCodepageType) {

		DefaultStructure struct;
		DefaultTable table;
		DefaultRecordMetaData metaStruct;
		DefaultRecordMetaData metaTab;
		String value;
		byte[] ret;

		// Each field adds by the kind its value is cast to: structures add the row length for the
		// codepage type, tables the row length times row count, strings one or two bytes per
		// character, byte arrays their length, and anything else its fixed length from
		// metaData.length[1].
		for (int i = 0; i < this.complexParameter.metaData.type.length; i++) {
			switch (this.complexParameter.metaData.type[i]) {

				case 17:
					// With an empty odata array the object-typed fields contribute nothing.
					if (this.complexParameter.odata.length > 0) {
						struct = (DefaultStructure) this.complexParameter.odata[this.complexParameter.metaData.oindex[i]];

						if (struct != null) {
							//Parameter wurde uebergeben
							metaStruct = struct.getRecordMetaData();
							if (metaStruct.isFlat()) {
								estimatedNumBytes += metaStruct.tabLength
										[sentCodepageType];
							} else {
								//Es gibt kein Limit fuer XML
								estimatedNumBytes = 8192;
								return;
							}
						}
					}
					break;

				case 29:
					if (this.complexParameter.odata.length > 0) {
						value = (String) this.complexParameter.odata[this.complexParameter.metaData.oindex[i]];

						if (value == null) {
							estimatedNumBytes++;
						} else {
							// Example: "ABC" counts 6 bytes when sentCodepageType is 1 and 3
							// otherwise; a null string counts 1.
							estimatedNumBytes += sentCodepageType == 1 ?
									value.length() * 2 : value.length();
						}
					}
					break;

				case 30:
					if (this.complexParameter.odata.length > 0) {
						ret = (byte[]) this.complexParameter.odata[this.complexParameter.metaData.oindex[i]];

						if (ret != null) {
							estimatedNumBytes += ret.length;
						}
					}
					break;

				case 99:
					if (this.complexParameter.odata.length > 0) {
						table = (DefaultTable) this.complexParameter.odata[this.complexParameter.metaData.oindex[i]];

						if (table != null) {
							metaTab = table.getRecordMetaData();
							if (metaTab.isFlat()) {
								// Example: a flat table with row length 50 for this codepage type
								// and 10 rows adds 500.
								estimatedNumBytes += metaTab.tabLength[sentCodepageType] *
										table.numRows;
							} else {
								estimatedNumBytes = 8192;
								return;
							}
						}
					}
					break;

				default:
					estimatedNumBytes += this.complexParameter.metaData.length[1][i];
			}
		}
	}

	@Override
	public int getType() {
		return 42;
	}


	@Override
	public byte[] getBytes() {

		String xmlData = XMLWriter.createXMLDocument(this.complexParameter, this.name);
		byte[] xmlBytes = xmlData.getBytes(StandardCharsets.UTF_8);
		// Storing the real length makes getEstimatedNumBytes return it from now on instead of the
		// estimate.
		this.setNumBytes(xmlBytes.length);
		return xmlBytes;
	}


	@Override
	public void setBytes(byte[] rfcBytes) {
	}


	@Override
	public int getEstimatedNumBytes() {
		// numBytes of -1 means no actual size has been recorded yet.
		return (this.numBytes == -1) ? this.estimatedNumBytes : this.numBytes;
	}


	@Override
	public void sendXmlDataStream(RfcIoOpenCntl act_cntl)
			throws com.sap.conn.rfc.exceptions.RfcIoException {

		java.io.OutputStreamWriter osw;
		FastBufferedWriter buf;

		try {
			// Writer chain: a buffer of 14336 characters feeds a UTF-8 encoder, which feeds the
			// RFC output stream bound to the open control.
			XRfcOutputStream xrfcStream = new XRfcOutputStream(act_cntl);
			osw = new java.io.OutputStreamWriter(xrfcStream, StandardCharsets.UTF_8);
			buf = new FastBufferedWriter(osw, 14336);
			XMLWriter.writeXMLDocument(this.complexParameter, this.name, buf);
			buf.close(); //close wird an den RfcIoOutputStream weitergeleitet und bewirkt, dass der Parameter-Type und die Anzahl Bytes uebergeben werden
			// Read only after close, so the count covers everything flushed to the stream.
			this.setNumBytes(xrfcStream.getNumBytes());
		} catch (com.sap.conn.rfc.exceptions.RfcIoException rioe) {
			// RFC I/O errors pass through unchanged; any other IOException is traced and rewrapped
			// below as an internal RFC I/O error, so callers only see RfcIoException.
			throw rioe;
		} catch (java.io.IOException ioe) {
			//serious structural problem on writeXMLDocument() or RfcIo.closeXmlDataStream()
			Trace.fireTraceCritical("ComplexParameter.sendXmlDataStream for " +
					this.name + " caught " + ioe.toString(), ioe);
			throw new com.sap.conn.rfc.exceptions.RfcIoException(com.sap.conn.rfc.exceptions.RfcIoRc.RFCIO_ERROR_INTERNAL,
					"Writing the XML data of parameter " + this.name + " failed: " + ioe.toString());
		}
	}


	@Override
	public void receiveXmlDataFinished() throws RfcGetException {

		try {
			this.parser.setFinished();
		} catch (XMLParserException ex) {
			Trace.fireTraceCritical(new StringBuilder(128)
					.append("ComplexParameter.receiveXmlDataFinished for ")
					.append(this.name)
					.append(" caught ")
					.append(ex.toString())
					.toString(), ex);
			// Parser failures are reported to the RFC layer as conversion errors.
			throw new RfcGetException(RfcGetRc.RFCGET_ERROR_CONVERSION, ex);
		}
	}


	@Override
	public void setXmlBytes(byte[] xmlBytes) throws RfcGetException {

		try {
			this.parser.setBytes(xmlBytes);
			this.parser.parse();
			// The received count grows only after the chunk has parsed without error.
			this.increaseNumBytes(xmlBytes.length);
		} catch (XMLParserException ex) {
			Trace.fireTraceCritical(new StringBuilder(128)
					.append("ComplexParameter.setXmlBytes for ")
					.append(this.name)
					.append(" caught ")
					.append(ex.toString())
					.toString(), ex);
			throw new RfcGetException(RfcGetRc.RFCGET_ERROR_CONVERSION, ex);
		}
	}


	@Override
	public void receiveXmlDataStarted() {

		try {
			//neuen Parser erzeugen
			this.parser = new XRfcParser(this.complexParameter);
			// Restarts the count at zero so setXmlBytes sums only the bytes of this transfer.
			this.setNumBytes(0);
			//signal not fully received
			this.flags[this.index] = (byte) (this.flags[this.index] & ~1);
		} catch (RuntimeException re) {
			Trace.fireTraceCritical("ComplexParameter.receiveXmlDataStarted for " +
					this.name + " caught " + re.toString(), re);
			throw re;
		}
	}

	void setRecord(AbstractRecord record) {
		// Swapping the record does not recompute estimatedNumBytes.
		this.complexParameter = record;
	}

	public AbstractRecord getComplexParameter() {
		return complexParameter;
	}
}
