package de.drariren.csl.jeebackend.trace;

import java.security.SecureRandom;

import org.slf4j.MDC;

/**
 * W3C trace context (trace id, span id, trace state) of the current thread. The backend keeps it in the
 * logging MDC under "traceId", "spanId" and "tracestate".
 */
public class TraceContext
{
  private static final SecureRandom RANDOM = new SecureRandom();

  public String traceId;

  public String spanId;

  private String tracestate;

  /**
   * Creates a new context with random ids.
   */
  public TraceContext()
  {
    this(randomHex(16), generateRandomSpanId(), null);
  }

  private TraceContext(String traceId, String spanId, String tracestate)
  {
    this.traceId = traceId;
    this.spanId = spanId;
    this.tracestate = tracestate;
  }

  /**
   * @return the context of the current thread; its trace id is null if there is none
   */
  public static TraceContext restore()
  {
    return new TraceContext(MDC.get("traceId"), MDC.get("spanId"), MDC.get("tracestate"));
  }

  public String getTraceId()
  {
    return traceId;
  }

  public String getTracestate()
  {
    return tracestate;
  }

  /**
   * @return 8 random bytes as 16 hex digits
   */
  public static String generateRandomSpanId()
  {
    return randomHex(8);
  }

  /**
   * @return the traceparent header value (version 00, sampled)
   */
  public static String generateTraceparent(String traceId, String spanId)
  {
    return "00-" + traceId + "-" + spanId + "-01";
  }

  private static String randomHex(int bytes)
  {
    byte[] b = new byte[bytes];
    RANDOM.nextBytes(b);
    StringBuilder sb = new StringBuilder();
    for (byte x : b)
    {
      sb.append(String.format("%02x", x));
    }
    return sb.toString();
  }
}
