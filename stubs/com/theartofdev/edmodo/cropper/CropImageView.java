// Stand-in for Android Image Cropper, which no registry here serves: the guideline modes.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
