/*
 * Progress callback for extraction: a maximum count and a current position.
 */
package com.ixvodor.unzip.ibz;

public interface IExtractFile {

    public void setMax(int max);

    public void onExtract(int position);

}
