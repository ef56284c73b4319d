package unnamed;

import javax.microedition.lcdui.Graphics;

// TriangleMesh - 2D mesh widget for MIDP
// Draws and rotates itself relative to an origin PhysicsBody.
public class TriangleMesh extends Widget {
	
	private int[] points;
	private int[] triangles;
	private int[] transformed;
	// origin/position body and target body that
	// determine direction/rotation
	public PhysicsBody origin;
	public PhysicsBody target;
	
	public TriangleMesh(int[] mesh, int[] colors, 
		PhysicsBody pointA, PhysicsBody pointB){
		
		// set mesh and transformed mesh coords
		points=mesh;
		transformed=new int[mesh.length];
		
		triangles=colors;
		origin=pointA;
		target=pointB;
		
		// The largest possible size, so the widget is never left out for lying outside its bounds.
		height=Integer.MAX_VALUE;
		width=Integer.MAX_VALUE;
	}
	
	// paint the mesh
	public final void paint2(Graphics g){
		int x=origin.x;
		int y=origin.y;
		// 10-bit fixed point rotation
		int cos=1024;
		int sin=0;
		
		if(target!=null){
			int deltaX=target.x-origin.x;
			int deltaY=target.y-origin.y;
			// The result is taken as a 10-bit fixed-point inverse length, so multiplying and
			// shifting by 10 gives a unit direction scaled to 1024.
			int length=FixedMath.invApproxLength(deltaX, deltaY);
			// normalize vec
			cos=(deltaX*length)>>10;
			// If target sits at origin, FixedMath.invApproxLength(0,0) divides by zero, so the two
			// bodies must never meet.
			sin=(deltaY*length)>>10;
		}
		
		int xi,yi;
		int n=points.length;
		
		// rotate and translate points
		for(int i=0; i<n; i+=2){
			xi=points[i];
			yi=points[i+1];
			
			// Points are rotated in 10-bit fixed point; the origin is added before the shift, so
			// it counts in pixels divided by 1024.
			int dx=((xi*cos)-(yi*sin));
			int dy=((xi*sin)+(yi*cos));
			
			dx=dx+x;
			dy=dy+y;
			
			transformed[i]= dx>>10;
			transformed[i+1]= dy>>10;
		}
			
		n=this.triangles.length;
		
		int res=0xFF000000;
		int color;
		// each triangle: three vertex indices and a color
		for(int i=0; i<n; i+=4){
			// Only the low 24 bits of the color entry are used; the alpha is forced to fully
			// opaque.
			color=res|triangles[i+3];
			// vertex index to coordinate offset
			int a=triangles[i]<<1;
			int b=triangles[i+1]<<1;
			int c=triangles[i+2]<<1;
			g.setColor(color);
			g.fillTriangle(
			transformed[a],transformed[a+1],
			transformed[b],transformed[b+1],
			transformed[c],transformed[c+1]);
		}	
	}
}
