-- Classifies the red left half and the blue right half of the screen with the model beside it.
print("tf_init", tf_init("model.tflite", "labels.txt", 128, 128))
print("left", tf_classify({0, 0, 128, 128}))
print("right", tf_classify({128, 0, 256, 128}))
tf_close()
print("after tf_close", tf_classify({0, 0, 128, 128}))
print("missing model", tf_init("missing.tflite", "labels.txt", 128, 128))
