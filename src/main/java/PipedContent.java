import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;

/**
 * Yields the body of an HTTP reply, either in chunked transfer coding (chunkSize -1) or with a
 * fixed length of chunkSize bytes. Read as an InputStream it gives the decoded body; run copies
 * the body from in to out. Both paths consume in and update chunkSize.
 */
public class PipedContent extends InputStream implements Runnable {
	
	// Chunked PipedContent when isChunked is true.
	OutputStream out;
	InputStream in;
	// if isChunked wait for new size to arrive, otherwise chunkSize 
	// represent the length of bytes remaining to be read from "in" stream
	int chunkSize;
	//	is the PipedContent chunked?
	boolean isChunked;
	// will close the output stream whenever the input is finished 
	// if true, default behavior
	boolean closeOut;
	
	// This is the working buffer that will be used to hold the real data
	static final int BufferSize = 8192;
	byte[] buffer = new byte[BufferSize];
	// true until the first data of the content is written
	boolean atStart = true;
	
	
	// standard constructor for Chunked Content
	PipedContent (OutputStream out, InputStream in) {
		this.in = in;
		this.out = out;	
		isChunked = true;
		// -1 means the first size line has not been read yet.
		chunkSize = -1;
		closeOut = true; // default behaviour
	}
	
	// standard constructor for chunkedPipedContent
	PipedContent (OutputStream out, InputStream in,int chunkSize) {
		this.in = in;
		this.out = out;	
		isChunked = (chunkSize == -1);
		this.chunkSize = chunkSize;
		closeOut = true; // default behaviour
	}
	
	// Use this constructor for obtaining a gratuitous input stream.
	// No out stream is required.
	PipedContent (InputStream in,int chunkSize) {
		this.in = in;
		this.out = null;	
		isChunked = (chunkSize == -1);
		this.chunkSize = chunkSize;
		closeOut = true; // default behaviour
	}
	
	public void setCloseOut(boolean closeOut)
	{
		this.closeOut = closeOut;
	}

	// Copies the content from "in" to "out", chunk by chunk when chunked.
	public void run() 
	{
		// nothing to do if there is no output
		if(out == null)
			return;
			
		try
		{
			// is there chunked data on the socket?
			if (isChunked)
			{
				// Each size line is plain hex, for example "1a" is 26 bytes. A size of 0 ends the
				// loop.
				while (0 != (chunkSize = Integer.parseInt(readLine(in), 16)))
				{
					doChunk();
					
					// handle trailing \r\n here
					if (13 == in.read() && 10 == in.read())
					{
						continue;
					}
					else
						//if something weird happened just dump out
					{
						System.out.println("Error in chunking before line: ");
						System.out.println(readLine(in));
						break;
					}
				}
			}
			else
			{
				doChunk();
			}
				
			// in is always closed here; out is closed only when closeOut is set.
			in.close();
			if (closeOut)
				out.close();
		}
		catch (IOException e)
			{
				e.printStackTrace(System.out);
			}
	} 
					
					
	public int read() throws java.io.IOException {
			
		// A new size is read only when the current chunk is used up.
		if(chunkSize <= 0 && isChunked )
		{
			readChunkSize();
		}

		// are we there yet?
		if(chunkSize == 0)
		{
			in.close();
			return -1;
		}
					
		int i = in.read();
					
		if(i == -1) // Fail-Fast if there is an IO problem.
		{
			in.close();
			return -1;
		}
					
		// ok.
		chunkSize = chunkSize - 1;
		return i;
						
	}
	
	public int read(byte [] b, int off, int len) throws java.io.IOException {
		if(chunkSize <= 0 && isChunked)
		{
			readChunkSize();
		}

		// are we there yet?
		if(chunkSize == 0)
		{
			in.close();
			return -1;
		}
		
		// Reads never cross a chunk boundary, so the CRLF after the data is never returned as
		// content.
		if (len > chunkSize) 
			len = chunkSize;
			
		int i = in.read(b, off, len);
					
		if(i == -1) // Fail-Fast if there is an IO problem.
		{
			in.close();
			return -1;
		}
					
		// ok.
		chunkSize -= i ;
		return i;
						
	}
	
	public long skip(long n) throws java.io.IOException{
		if(chunkSize <= 0 && isChunked)
		{
			readChunkSize();
		}

		// are we there yet?
		if(chunkSize == 0)
		{
			in.close();
			return -1;
		}
		
		if (n > chunkSize) 
			n = chunkSize;
			
		long i = in.skip(n);
					
		if(i == -1) // Fail-Fast if there is an IO problem.
		{
			in.close();
			return -1;
		}
					
		// ok.
		chunkSize -= i ;
		return i;				
	}
	
	public int available() throws java.io.IOException{
		if(chunkSize <= 0 && isChunked)
		{
			readChunkSize();
		}

		// are we there yet?
		if(chunkSize == 0)
		{
			in.close();
			return 0;
		}
					
		int i = in.available();
		if (i > chunkSize) 
			i = chunkSize;
		return i;				
	}

	public void close() throws java.io.IOException {
		in.close();
	}
	
	// Reads the size of the next chunk, after the line break that ends the chunk before;
	// the last chunk, of size 0, ends the chunked content.
	private void readChunkSize() throws IOException
	{
		// 0 here means the chunk before was read to its end, so the CRLF after its data is
		// consumed first. On the first call chunkSize is -1 and nothing is skipped.
		if (chunkSize == 0)
			readLine(in);
		chunkSize = Integer.parseInt(readLine(in), 16);
		// Clearing isChunked makes later reads see chunkSize 0 and report the end.
		if (chunkSize == 0)
			isChunked = false;
	}

	/**
	 * Stops at CR, LF, a 0 byte or end of stream, then reads one more byte to take the LF of a
	 * CRLF. For example "1a\r\n" gives "1a".
	 */
	private String readLine(InputStream in) throws IOException
    {
        StringWriter line = new StringWriter();
        int i = in.read();
        
        while (13 != i && 10 != i && i > 0)
        {
            line.write(i);
            i = in.read();
        }
        
        // eat off the newline character.
        in.read();
        
        String tmp = line.toString();
        if (tmp.length() == 0 && i < 0)
            return null;
        return tmp;
    }
    
    /**
     * Copies chunkSize bytes from in to out, at most 8192 at a time.
     */
    private void doChunk() throws IOException
	{
		int copyChunkSize = chunkSize;			
		for (;copyChunkSize > 0;)
		{
			int current = buffer.length;
			
			if (copyChunkSize < current)
				current = copyChunkSize;
				
			current = in.read(buffer, 0, current);
			if (current == -1)
			{
				System.out.println("PipedContent: Unexpected end of data.");
				break;
			}
			
			// handle leading XML <?xml tags here, for Apache's use.
			if (atStart && current > 1 && buffer[0] == '<' && buffer[1] == '?')
			{
				int i = 2;
				while (i < current && buffer[i] != '?')
					i++;
						
				// write the remaining, from 2+i; a tag that does not end in this buffer is written whole
				if (i + 2 > current) i = -2;
				out.write(buffer, i+2, current-(i+2));
			}
			else
			{
				// straight write 
				out.write(buffer, 0, current);
			}
											
			copyChunkSize -= current;
			atStart = false;
		}
	}
	
} // class PipedContent
