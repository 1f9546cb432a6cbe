/*
 * Service callback that receives a list of ImageEntity objects and inherits onError from
 * NavigliServiceListener.
 */
package it.jalritix.navigli.listeners;

import it.jalritix.navigli.entities.ImageEntity;

import java.util.List;

/**
 * This class represents the ImagesListener.
 *
 */
public interface ImagesListener extends NavigliServiceListener {

    public void onAvailableImageList(List<ImageEntity> images);
}
