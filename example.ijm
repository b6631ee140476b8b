// Counts the cells of a made-up stack with the six plugins, as in README.md
newImage("cells", "8-bit black", 128, 128, 8);
run("Set...", "value=30 stack");
setForegroundColor(200, 200, 200);
for (z = 1; z <= 8; z++) {
    setSlice(z);
    fillOval(10, 10, 30, 30);
    fillOval(70, 60, 24, 24);
    if (z >= 3 && z <= 5) fillOval(100, 20, 8, 8);
}
run("Add Specified Noise...", "standard=4 stack");
run("Minimum errorCell", "standard_deviations=3 stack");
run("Spot filter", "window=3 threshold=200 percentage=0.66 replace=0 stack");
run("Erosion3D6C");
run("Dilation3D6C");
run("Label3D18C");
Stack.getStatistics(voxels, mean, min, max);
print("Objects labelled: " + max);
run("VolumeFilter", "minimum=500 maximum=99999");
