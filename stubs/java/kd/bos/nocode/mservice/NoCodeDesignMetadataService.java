// Stand-in for the platform's interface kd.bos.nocode.mservice.NoCodeDesignMetadataService.
package kd.bos.nocode.mservice;

public interface NoCodeDesignMetadataService {
}
