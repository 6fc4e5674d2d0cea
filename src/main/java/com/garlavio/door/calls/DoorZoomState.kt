package com.garlavio.door.calls

/**
 * Pinch zoom of the visitor still: scale from 1 to 4 around the centre, and a pan that never
 * moves the scaled image's edge inside the viewport.
 */
data class DoorZoomState(val scale: Float = 1f, val panX: Float = 0f, val panY: Float = 0f) {
    fun transform(
        zoom: Float,
        dx: Float,
        dy: Float,
        imageWidth: Float,
        imageHeight: Float,
        viewportWidth: Float,
        viewportHeight: Float,
    ): DoorZoomState {
        val next = (scale * zoom).coerceIn(1f, 4f)
        val limitX = ((imageWidth * next - viewportWidth) / 2f).coerceAtLeast(0f)
        val limitY = ((imageHeight * next - viewportHeight) / 2f).coerceAtLeast(0f)
        return DoorZoomState(next, (panX + dx).coerceIn(-limitX, limitX), (panY + dy).coerceIn(-limitY, limitY))
    }

    fun reset(): DoorZoomState = DoorZoomState()
}
