/*
 * Serializable state of a Window: a blocked flag plus optional pass and fail detail objects. The
 * pass detail keeps how far the window is underfilled; the fail detail keeps how far it is
 * overfilled, a wait time in seconds and an offenders map of string keys to long counts. Lombok
 * generates accessors, equals and hashCode.
 */
package com.talrovik.inviu.ag.service.iiot;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BlockState implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    @Data
    @NoArgsConstructor
    public static class BlockStatePass implements Serializable {
      
      private static final long serialVersionUID = 1L;
      
      private int underifilledBy;
      public BlockStatePass(int underifilledBy) {
          super();
          this.underifilledBy = underifilledBy;
      }
    }
    
    @Data
    @NoArgsConstructor
    public static class BlockStateFail implements Serializable {
      
      private static final long serialVersionUID = 1L;
      
      private int overfilledBy;
      private int waitTimeSeconds;
      private Map<String , Long> offenders;


      public BlockStateFail(int overfilledBy, int waitTimeSeconds, Map<String , Long> offenders) {
          super();
          this.overfilledBy = overfilledBy;
          this.waitTimeSeconds = waitTimeSeconds;
          this.offenders = offenders;
      }

    }
    
    boolean blocked;
    private Window window;
    private BlockStateFail fail;
    private BlockStatePass pass;

    /**
     * Only the window is set here; blocked stays false, and pass and fail stay null until set.
     */
    public BlockState(Window window) {
        super();
        this.window = window;
    }
}
