package com.belberex.faceinhole.core;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte blob that is sliced into chunks, kindof replacement for
 * ByteArrayInputStream/ByteArrayOutputStream.
 */
public final class ChunkedByteBlob {
  private final int totalSize;
  private final int chunkSize;
  private final int totalChunks;
  private final byte[][] chunks; // all are chunkSize big, except the last one.

  public ChunkedByteBlob(int totalSize, int chunkSize) {
    if (totalSize <= 0) {
      throw new IllegalArgumentException("totalSize is <= 0: " + totalSize);
    }
    // chunkSize may not exceed totalSize, so the blob always has at least one chunk of full
    // chunkSize.
    if (totalSize < chunkSize) {
      throw new IllegalArgumentException("totalSize " + totalSize + " is < chunkSize " + chunkSize);
    }
    this.totalSize = totalSize;
    this.chunkSize = chunkSize;
    // Rounds up: a totalSize of 10 with a chunkSize of 4 gives 3 chunks.
    this.totalChunks = (int) Math.ceil((double) totalSize / chunkSize);
    this.chunks = new byte[totalChunks][];
    
    int sizeLeft = totalSize;
    int i = 0;
    
    // Every chunk gets chunkSize bytes except the last, which takes the remainder; in the 10/4
    // case, the sizes are 4, 4 and 2.
    while (sizeLeft > 0) {
    	int nextChunkSize = Math.min(sizeLeft, chunkSize);
    	sizeLeft -= nextChunkSize;
    	this.chunks[i] = new byte[nextChunkSize];
    	i++;
    }
  }

  public int totalSize() {
    return totalSize;
  }

  public int totalChunks() {
    return totalChunks;
  }

  /**
   * Returns the backing array itself, so writes into it change the blob.
   */
  public byte[] chunk(int i) {
    return chunks[i];
  }

  /**
   * Fills the buffer with data from the provided InputStream.
   * 
   * @throws IOException
   *           if fails to read it all completely
   */
  public void fillFrom(InputStream stream) throws IOException {
    for (int i = 0; i < totalChunks(); i++) {
      int sizeToRead = chunk(i).length;
      int sizeRead = 0;
      boolean done = false;

      // read may return fewer bytes than asked for, so loop until this chunk is full; a negative
      // count means the stream ended early.
      while (!done) {
        int readSize = stream.read(chunk(i), sizeRead, sizeToRead - sizeRead);
        if (readSize < 0) {
          throw new EOFException("unexpected EOF");
        }
        sizeRead += readSize;
        if (sizeRead >= sizeToRead) {
          done = true;
        }
      }
    }
  }

  /**
   * Writes the byte blob to the outputstream.
   * 
   * @throws IOException
   *           if writing to the stream fails
   */
  public void writeTo(OutputStream stream) throws IOException {
    // Chunks are written in index order, the same order fillFrom filled them.
    for (byte[] chunk : chunks) {
      stream.write(chunk, 0, chunk.length);
    }
  }
}
