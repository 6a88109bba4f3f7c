package engine;

import java.util.HashMap;

/**
 * AnalysisListener is an interface to get progress and results back when
 * a thread performs stream analysis.
 */

public interface AnalysisListener {
    /**
     * Reports how far the analysis has got; the analysing thread receives the boolean result.
     */
    public boolean checkProgress(float progress);
    public void analyse(StreamAnalyser fileType, String mimeType, DataStream stream, Drive drive, HashMap typeMap);
}
