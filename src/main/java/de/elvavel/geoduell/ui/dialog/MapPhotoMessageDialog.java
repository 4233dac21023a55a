/*
 * Lets the user take a photo with a camera app, shows it shrunk and upright, and returns its
 * Bitmap on OK. The button calls dispatchTakePictureIntent, which creates or reuses a file in the
 * public Pictures directory and asks the camera to write there. onActivityResult then calls
 * setPicture, which reads that file, applies its EXIF rotation and sets the ImageView.
 * photoFilePath ties these steps together until onDestroy deletes the file.
 */
package de.elvavel.geoduell.ui.dialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import de.elvavel.geoduell.R;

import java.io.File;
import java.io.IOException;

public class MapPhotoMessageDialog extends ExtendedDialog<Bitmap, Void> {
    /**
     * This request code is checked in onActivityResult to recognise the camera's reply.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;

    private Button takePictureButton;
    private ImageView imageView;
    /**
     * Null until the first capture. After that, every retake reuses the same file.
     */
    private String photoFilePath;

    public MapPhotoMessageDialog() {
        super(R.layout.dialog_map_photo_message);
    }

    @Override
    protected void buildDialogView(ViewGroup view) {
        super.buildDialogView(view);

        takePictureButton = (Button) view.findViewById(R.id.takePictureButton);
        takePictureButton.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                dispatchTakePictureIntent();
            }
        });

        imageView = (ImageView) view.findViewById(R.id.imageView);
    }

    @Override
    protected Bitmap onClickOk() {
        // Returns null when no drawable is set. Otherwise the cast relies on setImageBitmap having
        // installed a BitmapDrawable.
        return imageView.getDrawable() != null ? ((BitmapDrawable)imageView.getDrawable()).getBitmap() : null;
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        ComponentName componentName = takePictureIntent.resolveActivity(getActivity().getPackageManager());
        try {
            // Continue only if a camera exists
            if (componentName != null) {
                File photoFile = null;
                if (photoFilePath == null) {
                    // Create an image file name
                    File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    // createTempFile inserts a generated number between the prefix and the suffix,
                    // and it can throw, which the catch below handles.
                    photoFile = File.createTempFile("map_photo_message", ".jpg", storageDir);
                    photoFilePath = photoFile.getAbsolutePath();
                } else {
                    photoFile = new File(photoFilePath);
                }

                // With EXTRA_OUTPUT the camera writes the full image to this file, which is why
                // onActivityResult ignores the returned data.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        } catch (Exception e) {
            gameService.handleException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled capture leaves the current picture as it is.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            try {
                setPicture();
            } catch (IOException e) {
                gameService.handleException(e);
            }
        }
    }

    private void setPicture() throws IOException {
        ExifInterface ei = new ExifInterface(photoFilePath);
        // A photo without an orientation tag counts as normal, giving no rotation.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        int rotate = 0;

        // Orientation values other than the three rotations, such as flips, leave rotate at 0.
        switch(orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
        }

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoFilePath, bmOptions);

        // a photo turned by 90 or 270 degrees shows its height as its width
        int photoWidth = rotate == 0 || rotate == 180 ? bmOptions.outWidth : bmOptions.outHeight;
        // This uses integer division against the dialog root's width. Example: 3264 / 800 = 4, so
        // the photo decodes at a quarter of its size, 816 pixels wide.
        int scaleFactor = photoWidth / view.getWidth();

        // Decode the image file into a Bitmap sized to fill the View
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(photoFilePath, bmOptions);
        if (rotate != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            // Rotation returns a new filtered bitmap sized to the turned image.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void onDestroy() {
        if (photoFilePath != null) {
            File photoFile = new File(photoFilePath);
            // The photo file lives only as long as this dialog fragment.
            photoFile.delete();
        }
        super.onDestroy();
    }
}
