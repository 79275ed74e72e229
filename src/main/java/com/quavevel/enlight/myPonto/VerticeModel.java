package com.quavevel.enlight.myPonto;

public class VerticeModel {
        public Ponto start;
        public Ponto end;

        public VerticeModel(Ponto start, Ponto end) {
            super();
            this.start = start;
            this.end = end;
        }

        public float slope() {

            return  (end.getY() - start.getY()) / (end.getX() - start.getX()) ;

            // coeficiente angular: y = ax + b

        }

        @Override
        public boolean equals(Object obj) {
            VerticeModel other = (VerticeModel) obj;
            // Direction is ignored: a segment equals itself and its reverse.
            return (other.start.equals(start) && other.end.equals(end))
                    || (other.start.equals(end) && other.end.equals(start));
        }
}
